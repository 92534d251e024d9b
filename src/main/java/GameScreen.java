import com.hellomoto.fullscreen.FullCn;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * All state is held in static fields, so every instance of this screen shares one set of level,
 * sprite and sound data, and clearLevel is the one place that drops it.
 */
public final class GameScreen extends FullCn implements Runnable {

    public static boolean layersFrozen = false;
    public static int[] pairOrder = {0, 2, 1, 3, 5, 4, 7, 6};
    public static int selectedIndex = -1;
    public static long sleepTime = 0L;
    public static InputStream resourceStream;
    public static short[][] charMaps;
    public static short[][] fontMetrics;
    public static byte[][] texts;
    public static Animation[] animationSets = null;
    public static InputHandler cursor = new InputHandler(null);
    public static Image[][] images = null;
    public static Graphics bufferGraphics = null;
    public static int[] bufferRows = null;
    public static int[] bufferRow = null;
    public static Image[] tileImages = null;
    public static Image[] layerBuffers = null;
    public static byte[][] tileMaps = null;
    public static int[][] layers = null;
    public static int layerCount;
    public static int mainLayer;
    public static boolean mainLayerDirty = false;
    public static boolean actionPending = false;
    public static Graphics canvasGraphics = null;
    public static int clockTicks = 0;
    public static long nowMs = 0L;
    public static int waitTicks = 0;
    public static long frameStamp = 0L;
    public static boolean animating = true;
    public static int menuIndex = 0;
    public static int loadStep = 0;
    public static boolean vibrationOn = true;
    public static byte[] fileBuffer = null;
    public static int bufferPos = 0;
    public static int[] sin = null;
    public static int[] cos = null;
    public static int[] tan = null;
    public static InputHandler fontPlayer = new InputHandler(null);
    public static int hudDirty = 0;
    public static byte radarDot = 0;
    public static short[] offsets = new short[4];
    public static byte[][] barValues = new byte[8][2];
    public static short[][] particles = new short[15][3];
    public static boolean pendingChange = false;
    public static int pendingSpeed = 0;
    public static byte comboCount = 0;
    public static boolean wasHit = false;
    public static boolean invincible = false;
    public static byte comboTimer = 0;
    public static byte aimProgress = -1;
    public static int stageTimer = 0;
    public static int stageTicks = 0;
    public static boolean autoPlay = true;
    public static byte shakeLevel = 0;
    public static boolean transitionActive = false;
    public static boolean confirmOpen = false;
    public static boolean helpOpen = false;
    public static byte transitionTick = 0;
    public static byte bombCount = 0;
    public static int timeLeft = 0;
    public static short flashTimer = 0;
    public static byte[] textBuffer = new byte[4];
    public static int currentScore = 0;
    public static byte gaugeValue = 2;
    public static byte chainCount = 0;
    public static int savedScore = 0;
    public static int[][] positions = null;
    public static byte[][] slotOffset = null;
    public static byte[] slotKinds = null;
    public static byte[] delays = null;
    public static byte slotCount = 0;
    public static int popupId = -1;
    public static int[] stats = new int[7];
    public static byte currentDifficulty = 0;
    public static byte chapter = 0;
    public static byte maxLives = 3;
    /**
     * Copied from maxLives once, when the class is initialised; later changes to maxLives do not
     * carry over here.
     */
    public static byte livesLeft = maxLives;
    public static byte maxLevel = 0;
    public static int[] highScores = new int[10];
    public static char[][] highScoreNames = new char[10][3];
    public static byte[] levelEntries = null;
    public static short[][][] segments = null;
    public static short[][] commands = null;
    public static short[][] typeData = null;
    public static short[][] itemDefs = null;
    public static int recordIndex;
    public static int chunkIndex;
    public static int nextItemDef;
    public static short levelTime = 0;
    public static int charges = 0;
    public static int storedCharges = 0;
    public static int cooldown = 0;
    public static byte gaugeLevel = 0;
    public static Sprite player = null;
    public static Sprite enemySprite = null;
    public static Sprite companionSprite = null;
    public static Sprite aimActor = null;
    public static int camX = 0;
    public static int camY = 0;
    public static short aimX = 0;
    public static short aimY = 0;
    public static Sprite cursorSprite = null;
    public static Sprite[] enemies = null;
    public static Sprite[] bullets = null;
    public static Sprite[] itemSprites = null;
    public static Sprite[] bulletSprites = null;
    public static Sprite[] barriers = null;
    public static Sprite[] bosses = null;
    public static Sprite[] shots = null;
    public static Sprite[] spriteLists = null;
    public static byte[][] scriptBodies = null;
    public static short[][][] scriptTables = null;
    public static short[] groupIds = null;
    public static byte[] groupCounts = null;
    public static Sprite[] groupLeaders = null;
    public static byte menuIndex2 = 0;
    public static byte groupCount = 0;
    public static int dialogText = 0;
    public static byte dialogPage = 0;
    public static byte dialogPages = 0;
    public static int portraitAnim = -1;
    public static int portraitSequence = -1;
    public static InputHandler portrait = new InputHandler(null);
    public static byte[][] stageImageIds = {{29, -1}, {36, -1}, {36, 51}, {36, 52}, {43, 52}, {43, 53}};
    public static byte[][] stageSettings = {{10, 0}, {11, 0}, {11, 1}, {11, 2}, {12, 2}, {12, 3}};
    public static Image[][] oldImages = null;
    public static Animation[] oldAnimations = null;
    public static Image[] oldTilesets = null;
    public static Image[] oldLayerBuffers = null;
    public static byte[][] oldTileMaps = null;
    public static int[][] oldLayers = null;
    public static int[] tilesetIds = null;
    public static int[] tileMapIds = null;
    public static short[][][] oldScriptTables = null;
    public static byte[][] oldScriptBodies = null;
    public static int entryType;
    public static int entryId;
    public static int entryParam;
    public static String currentResource;
    public static int resourceCount;
    public static int[] resourceOffsets;
    public static int headerSize;
    public static int[] resourceSizes;
    public static byte[][] stageTextIds = {{70, -1, 71}, {72, -1, 73}, {74, -1, 75}, {76, -1, 77}, {78, -1, 79}, {80, -1, 81},
            {82, -1, 83}, {84, -1, 85}, {86, -1, 87}, {88, -1, 89}, {90, -1, 91}, {92, -1, 93}, {94, -1, 95},
            {96, -1, 97}};
    public static byte[] chapterFrames = {0, 1, 2, 3, 4};
    public static boolean musicOn = false;
    public static int musicVolume = 50;
    public static boolean sfxEnabled = false;
    public static int sfxVolume = 50;
    public static Player[] musicPlayers;
    public static Player[] sfxPlayers;
    public static ByteArrayInputStream[] playerStreams = null;
    public static boolean showLoadScreen = false;
    public static SoundPlayer soundPlayer;
    public static final byte[] digitBuffer = new byte[10];
    public static int finishedFlag = 0;
    public static int visibilityState = -1;
    public static boolean reopenDialog = false;
    public static String infoLine = null;
    public static boolean screenVisible = true;
    public static int pointerX;
    public static int pointerY;
    public static int debugStage = 0;
    public static int textPos = 0;
    public static int nextTextPos = 0;
    public static byte fontId = 0;
    private static boolean notReady = true;
    public static byte[] inputBuffer = new byte[10];
    public static byte[] keyCounters = new byte[10];
    public static byte gameState = 0;
    public static boolean paused = false;
    public static Random random = null;
    public static int randomValue = 0;
    public static long frameStartTime;
    public static long frameIntervalMillis = 83L;
    public static boolean painting = false;
    public static int lastTextHeight = 0;

    /**
     * With releaseAll false, only per-level tables and the 14 active lists are emptied, while
     * images, sprite pools, player sprites and players stay loaded. With true, those are dropped
     * too and the players are stopped.
     */
    public static final void clearLevel(boolean releaseAll) {

        groupIds = null;
        groupCounts = null;
        groupCount = 0;
        cursorSprite = null;
        if (groupLeaders != null) {
            for (int j = 0; j < groupLeaders.length; j++) {
                groupLeaders[j] = null;
            }
        }
        menuIndex2 = 0;
        if (segments != null) {
            for (int i = 0; i < segments.length; i++) {
                // Inner arrays may be null, so each one is checked before it is walked.
                for (int j = 0; segments[i] != null && j < segments[i].length; j++) {
                    segments[i][j] = null;
                }
                segments[i] = null;
            }
        }
        segments = null;
        if (typeData != null) {
            for (int i = 0; i < typeData.length; i++) {
                typeData[i] = null;
            }
        }
        typeData = null;
        if (itemDefs != null) {
            for (int i = 0; i < itemDefs.length; i++) {
                itemDefs[i] = null;
            }
        }
        itemDefs = null;
        if (commands != null) {
            for (int i = 0; i < commands.length; i++) {
                commands[i] = null;
            }
        }
        commands = null;
        levelEntries = null;
        clearTable();
        resourceStream = null;
        bufferGraphics = null;
        if (spriteLists != null) {
            // Assumes spriteLists has at least 14 lists. The while loop ends only because
            // unlinkSprite takes the head out of list k; if it left the head in place, this
            // would spin forever.
            for (int k = 0; k < 14; k++) {
                while (spriteLists[k] != null) {
                    Sprite next = spriteLists[k];
                    // The sprite is reset and its animation data unlinked before it is removed,
                    // because after removal it is no longer reachable from these lists.
                    next.deactivate();
                    next.behavior = null;
                    next.behaviorData = null;
                    next.anim.data = null;
                    next.anim.images = null;
                    if (next.overlay != null) {
                        next.overlay.data = null;
                        next.overlay.images = null;
                    }
                    unlinkSprite(k, next);
                }
            }
        }
        if (releaseAll) {
            if (positions != null) {
                for (int n = 0; n < positions.length; n++) {
                    positions[n] = null;
                }
            }
            if (slotOffset != null) {
                for (int n = 0; n < slotOffset.length; n++) {
                    slotOffset[n] = null;
                }
            }
            positions = null;
            slotOffset = null;
            slotKinds = null;
            delays = null;
            // From chapter 26 on, the player, enemy and companion sprites survive even a full
            // release. aimActor below is released in every chapter.
            if (chapter < 26) {
                releaseSprite(player);
                player = null;
                releaseSprite(enemySprite);
                enemySprite = null;
                releaseSprite(companionSprite);
                companionSprite = null;
            }
            releaseSprite(aimActor);
            aimActor = null;
            tilesetIds = null;
            tileMapIds = null;
            if (tileImages != null) {
                for (int i = 0; i < tileImages.length; i++) {
                    tileImages[i] = null;
                }
            }
            tileImages = null;
            if (layerBuffers != null) {
                for (int i = 0; i < layerBuffers.length; i++) {
                    layerBuffers[i] = null;
                }
            }
            layerBuffers = null;
            if (tileMaps != null) {
                for (int i = 0; i < tileMaps.length; i++) {
                    tileMaps[i] = null;
                }
            }
            tileMaps = null;
            if (layers != null) {
                for (int i = 0; i < layers.length; i++) {
                    layers[i] = null;
                }
            }
            layers = null;
            if (scriptBodies != null) {
                for (int i = 0; i < scriptBodies.length; i++) {
                    scriptBodies[i] = null;
                }
            }
            scriptBodies = null;
            if (scriptTables != null) {
                for (int x = 0; x < scriptTables.length; x++) {
                    for (int i = 0; scriptTables[x] != null && i < scriptTables[x].length; i++) {
                        scriptTables[x][i] = null;
                    }
                    scriptTables[x] = null;
                }
            }
            scriptTables = null;
            // images shared across levels are kept; from chapter 26 on a few more stay loaded
            if (images != null) {
                for (int i = 0; i < 49; i++) {
                    if (i != 29 && i != 0 && images[i] != null
                            && (chapter < 26 || !(i == 2 || i == 3 || i == 25))) {
                        // Only slot 0 of each kept row is cleared; any further slots keep their
                        // images.
                        for (int j = 0; j < 1; j++) {
                            images[i][j] = null;
                        }
                    }
                }
            }
            if (animationSets != null) {
                for (int i = 0; i < animationSets.length; i++) {

                    // The index set kept here (0, 29, and from chapter 26 also 2, 3, 4) is not the
                    // same as for images above (0, 29, 2, 3, 25). Keep both in step with whatever
                    // loads them.
                    if (i != 29 && i != 0 && (chapter < 26 || !(i == 2 || i == 3 || i == 4))) {
                        if (animationSets[i] != null) {
                            animationSets[i].release();
                        }
                        animationSets[i] = null;
                    }

                }
            }
            if (enemies != null) {
                // Each count is an upper bound that must not exceed the pool's length.
                // releaseSprites also stops at the first null slot.
                releaseSprites(enemies, 18);
            }
            if (bullets != null) {
                releaseSprites(bullets, 12);
            }
            if (itemSprites != null) {
                releaseSprites(itemSprites, 40);
            }
            if (bulletSprites != null) {
                releaseSprites(bulletSprites, 16);
            }
            if (barriers != null) {
                releaseSprites(barriers, 6);
            }
            if (bosses != null) {
                releaseSprites(bosses, 10);
            }
            if (shots != null) {
                releaseSprites(shots, 10);
            }
            if (spriteLists != null) {
                for (int n = 0; n < 14; n++) {
                    spriteLists[n] = null;
                }
            }
            spriteLists = null;
            stopPlayers();
        }
        // Runs after every reference above is dropped, so the collector can reclaim them in one
        // pass.
        System.gc();

    }

    /**
     * Accepts null, but a non-null sprite must still have its anim. Because anim is nulled at the
     * end, calling this twice on the same sprite would dereference null on the first check.
     */
    public static final void releaseSprite(Sprite sprite) {

        if (sprite == null) {
            return;
        }
        if (sprite.anim.data != null) {
            // Frame sets are released here before the reference is dropped, whereas releaseSprites
            // only unlinks references and never calls release().
            sprite.anim.data.release();
        }
        if (sprite.overlay != null) {
            if (sprite.overlay.data != null) {
                sprite.overlay.data.release();
            }
            sprite.overlay.data = null;
            sprite.overlay.images = null;
        }
        sprite.anim.data = null;
        sprite.anim.images = null;
        sprite.anim = null;
        sprite.behavior = null;
        sprite.behaviorData = null;

    }

    /**
     * Expects live sprites packed at the front of the array: the first null slot ends the loop, so
     * sprites after a gap are left untouched.
     */
    public static final void releaseSprites(Sprite[] sprites, int count) {

        if (sprites == null) {
            return;
        }
        for (int i = 0; i < count; i++) {
            if (sprites[i] == null) {
                break;
            }
            // Every sprite up to the first null must have a non-null anim, or this line throws.
            sprites[i].anim.data = null;
            sprites[i].anim.images = null;
            sprites[i].anim = null;
            if (sprites[i].overlay != null) {
                sprites[i].overlay.data = null;
                sprites[i].overlay.images = null;
                sprites[i].overlay = null;
            }
            sprites[i].overlay = null;
            sprites[i].actions = null;
            sprites[i].layer = null;
            sprites[i].frameSet = null;
            sprites[i].offset = null;
            sprites[i].boxes = null;
            sprites[i].hitBoxes = null;
            sprites[i].attachment = null;
            sprites[i].linked = null;
            sprites[i].behavior = null;
            sprites[i].behaviorData = null;
            sprites[i] = null;
        }

    }

    /** Horizontal overlap depth between the non-solid boxes of the first sprite and the boxes of the second, or 0. */
    public static final int penetration(Sprite sprite, Sprite other) {

        for (int i = 0; i < sprite.boxCount; i++) {
            // A non-zero flag in slot 4 excludes this box from the depth test.
            if (sprite.boxes[i][4] != 0) {
                continue;
            }

            for (int j = 0; j < other.boxCount; j++) {
                int dx = sprite.boxes[i][0] - other.boxes[j][0];
                int reachX = sprite.boxes[i][2] + other.boxes[j][2];
                if (Math.abs(dx) < reachX) {
                    int dy = sprite.boxes[i][1] - other.boxes[j][1];
                    int reachY = sprite.boxes[i][3] + other.boxes[j][3];
                    if (Math.abs(dy) < reachY) {

                        return reachX - Math.abs(dx);
                    }
                }
            }
        }
        return 0;

    }

    /**
     * The mirror of penetration's filter: every box of the first sprite is tested, but only those
     * boxes of the second sprite whose flag in slot 4 is non-zero. The same strict centre and
     * half-size test applies.
     */
    public static final boolean overlapsSolid(Sprite sprite, Sprite other) {

        for (int i = 0; i < sprite.boxCount; i++) {
            for (int j = 0; j < other.boxCount; j++) {
                if (other.boxes[j][4] != 0) {
                    int dx = sprite.boxes[i][0] - other.boxes[j][0];
                    int reachX = sprite.boxes[i][2] + other.boxes[j][2];
                    if (Math.abs(dx) < reachX) {
                        int dy = sprite.boxes[i][1] - other.boxes[j][1];
                        int reachY = sprite.boxes[i][3] + other.boxes[j][3];
                        if (Math.abs(dy) < reachY) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;

    }

    /**
     * Tests hitBoxes against hitBoxes, ignoring the flag, and returns at the first overlapping
     * pair. Sprites with a hitCount of 0 never overlap.
     */
    public static final boolean boxesOverlap(Sprite sprite, Sprite other) {

        for (int i = 0; i < sprite.hitCount; i++) {
            for (int j = 0; j < other.hitCount; j++) {
                int dx = sprite.hitBoxes[i][0] - other.hitBoxes[j][0];
                int reachX = sprite.hitBoxes[i][2] + other.hitBoxes[j][2];
                if (Math.abs(dx) < reachX) {
                    int dy = sprite.hitBoxes[i][1] - other.hitBoxes[j][1];
                    int reachY = sprite.hitBoxes[i][3] + other.hitBoxes[j][3];
                    if (Math.abs(dy) < reachY) {
                        return true;
                    }
                }
            }
        }
        return false;

    }

    /**
     * Mixes the two box sets: the first sprite's boxes (flag ignored) are tested against the
     * second sprite's hitBoxes. The argument order therefore matters, and swapping the two sprites
     * changes the result.
     */
    public static final boolean hitsBoxes(Sprite sprite, Sprite other) {

        for (int i = 0; i < sprite.boxCount; i++) {
            for (int j = 0; j < other.hitCount; j++) {
                int dx = sprite.boxes[i][0] - other.hitBoxes[j][0];
                int reachX = sprite.boxes[i][2] + other.hitBoxes[j][2];
                if (Math.abs(dx) < reachX) {
                    int dy = sprite.boxes[i][1] - other.hitBoxes[j][1];
                    int reachY = sprite.boxes[i][3] + other.hitBoxes[j][3];
                    if (Math.abs(dy) < reachY) {
                        return true;
                    }
                }
            }
        }
        return false;

    }


	public static final void updateBattle() {
		if (transitionActive) {
			// The transition runs its steps as the tick counter passes each threshold.
			int step = transitionTick > 20 ? 20 : transitionTick;

			if (step >= 20 && !autoPlay) {
				for (Sprite unit = spriteLists[3]; unit != null; unit = unit.next) {
					if ((unit.flags & 0x200000) != 0 && (unit.flags & 0x2000) == 0 && !unit.pinned
							&& (unit.prev == null || unit.x != unit.prev.x)) {
						defeatSprite(unit, true, false, false);
					}
				}

				if (transitionTick < 40) {
					for (Sprite item = spriteLists[6]; item != null; item = item.next) {
						resolveHit(item, null, true);
					}
				}
			}

			if (step == 18) {
				shakeLevel = 14;
			}

			if (step >= 15 && !autoPlay) {
				for (Sprite unit = spriteLists[0]; unit != null; unit = unit.next) {
					if ((unit.flags & 0x200000) != 0 && (unit.flags & 0x2000) == 0) {
						releasePartner(unit, false);
					}
				}
			}

			if (step >= 14 && !autoPlay) {
				for (Sprite unit = spriteLists[4]; unit != null; unit = unit.next) {
					if ((unit.flags & 0x2000) == 0) {
						destroySprite(unit);
					}
				}
			}

			if (step >= 13 && !autoPlay) {
				for (Sprite unit = spriteLists[0]; unit != null; unit = unit.next) {
					if ((unit.flags & 0x200000) != 0 && (unit.flags & 0x2000) == 0 && (unit.flags & 0x2) != 0) {
						releasePartner(unit, false);
					}
				}
			}

			if (step >= 11 && !autoPlay) {
				for (Sprite unit = spriteLists[0]; unit != null; unit = unit.next) {
					if ((unit.flags & 0x200000) != 0 && (unit.flags & 0x2000) == 0 && (unit.flags & 0x100) != 0) {
						releasePartner(unit, false);
					}
				}
			}

			// Runs only on ticks 9 through 18.
			if (step >= 9 && !autoPlay
					&& transitionTick <= 18
					) {
				byte wipeTick;

				// Clamped to 13 so the wipe stops growing at tick 13 and holds its full size up to
				// tick 18.
				if ((wipeTick = transitionTick) > 13) {
					wipeTick = 13;
				}

				canvasGraphics.setColor(0xffffff);
				canvasGraphics.setStrokeStyle(Graphics.SOLID);

				if (transitionTick == 10 || transitionTick == 11 || transitionTick == 13 || transitionTick == 16) {
					canvasGraphics.setColor(0x00ffffff);
					// The box grows with wipeTick, which runs 9..13: at 9 it is x 51, width 26,
					// height 87 (65*1/5 = 13 by integer division); at 13 it is x -1, width 130,
					// height 99.
					canvasGraphics.fillRect(

							64 - (65) * (wipeTick - 8) / 5 ,
							0x09 ,
							(130) * (wipeTick - 8) / 5 ,
							0x54 + 0x0f * (wipeTick - 8) / 5
							);
				} else {
					// Fifty lines two pixels apart; transitionTick % 2 shifts them by one pixel on
					// alternate ticks.
					for (int lineY = 0; lineY < 99; lineY += 2)
					{
						canvasGraphics.drawLine(

								64 - (65) * (wipeTick - 8) / 5 ,
								0x09 + (lineY) + transitionTick % 2 ,

								((64) + (65) * (wipeTick - 8) / 5) ,
								0x09 + (lineY) + transitionTick % 2
								);
					}
				}
			}

			// Tick 0 runs once to drop a linked unit with flag 0x40 and set up the bars; every
			// later tick updates particles and draws the bars.
			if (step >= 1) {
				tickParticles();
				drawLightning();
				if (!autoPlay) {
					for (Sprite unit = spriteLists[1]; unit != null; unit = unit.next) {
						if ((unit.flags & 0x2000) == 0) {
							killUnit(unit, 9);
						}
					}
				}
			} else {
				if (player.linked != null && (player.linked.flags & 0x40) != 0) {
					player.linked.deactivate();
					player.linked = null;
				}

				initLightning();
			}

			// The transition lasts 61 ticks, 0 to 60, before it resets. That stays well inside
			// byte range.
			++transitionTick;
			if (transitionTick > 60) {
				transitionTick = 0;
				transitionActive = false;
			}
		}

		// In autoPlay only the transition above runs; every collision pass below is skipped.
		if (autoPlay) {
			return;
		}

		for (Sprite unit = spriteLists[0]; unit != null; unit = unit.next) {
			int handled = 0;
			if ((unit.flags & 0x200000) != 0) {
				if ((unit.flags & 0x2000) != 0 && (unit.flags & 0x2) != 0 && hitsBoxes(unit, player)) {
					takeHit(1);
				}

				if ((unit.flags & 0x2000) == 0 && (unit.flags & 0x400) == 0 && (unit.flags & 0x100) == 0 && (unit.flags & 0x800000) == 0 &&
						unit != player.linked && boxesOverlap(player, unit)) {

					if ((unit.flags & 0x2) != 0)
					{
						unit.setAction(unit.actions[2]);
						soundPlayer.enqueue(13 , 1, 100);
					} else
					{
						releasePartner(unit, true);
					}

					takeHit(1);
				} else
				{
					if ((unit.flags & 0x2000 ) == 0 && unit != player.linked && hitsBoxes(player, unit))
					{
						releasePartner(unit, true);
					}

					if ((unit.flags & 0x2000) == 0 && (unit.flags & 0x800000 ) == 0 && ((unit.flags & 0x2 ) == 0 || unit.action == unit.actions[0]
							&& (unit.flags & 0x800 ) == 0))
					{
						for (Sprite bomb = spriteLists[2]; bomb != null; bomb = bomb.next) {
							if ((bomb.flags & 0x2000) == 0 && hitsBoxes(bomb, unit)) {
								if (bomb.payload == 768000) {
									useCharge();
								}

								// A bomb that leaves the unit alive plays frame 20 and the scan
								// goes on. A killing bomb is removed without animation, and the
								// scan stops because the unit is gone.
								unit.health -= bomb.health;
								if (unit.health <= 0) {
									releasePartner(unit, false);
									killUnit(bomb, -1);
									handled = 1;
									break;
								}
								killUnit(bomb, 20);
							}
						}
					}

					if (handled != 1) {
						Sprite other = spriteLists[0];
						// This loop walks groups[0] only to compare unit with each other unit;
						// once other runs out, the group checks below run a single time and the
						// break at the end leaves. When handled is set, the checks against the
						// other groups are skipped.
						while (true) {
							if (other != null) {
								if ((unit.flags & 0x2000) != 0 && (other.flags & 0x2000) == 0) {
									if ((unit.flags & 0x800002) != 0 || (other.flags & 0x4000) != 0 || other.groupId == unit.groupId)
									{
										if ((other.flags & 0x100) != 0 && other.linked != null && (other.linked.flags & 0x2) != 0 && hitsBoxes(unit, other.linked)) {
											releasePartner(other.linked, false);
											if (shakeLevel <= 3) {
												shakeLevel = 6;
											}
										} else if (hitsBoxes(unit, other))
										{
											if ((other.flags & 0x2) != 0)
											{
												if ((other.flags & 0x400000 ) == 0)
												{
													if (other.linked != null)
													{
														other.linked.linked = null;
														other.linked = null;
													}

													other.setAction(other.actions[3]);
												} else
												{
													releasePartner(other, false);
													if (shakeLevel <= 3) {
														shakeLevel = 6;
													}
												}
											} else
											{
												other.flags |= 0x4000 ;
												releasePartner(other, false);
												if (shakeLevel <= 3) {
													shakeLevel = 6;
												}
											}
										}
									}

									other = other.next;
									continue;
								}

								if ((unit.flags & 0x2000) != 0 || unit == other || (other.flags & 0x2000) != 0 || unit == player.linked) {
									other = other.next;
									continue;
								}

								if ((unit.flags & 0x2) != 0 && (unit.flags & 0x800) != 0 && (unit.flags & 0x800000) == 0) {
									if (!boxesOverlap(other, unit)) {
										other = other.next;
										continue;
									}
									unit.payload = 0;
									unit.velocityY = 0;
									unit.halted = true;
									if (unit.linked != null) {
										unit.linked.linked = null;
										unit.linked = null;
									}

									unit.flags |= 0x4000;
									unit.setAction(unit.actions[2]);
									soundPlayer.enqueue(13, 1, 100);

									showPopup(32);

									handled = 1;
								} else {
									if ((unit.flags & 0x800000) == 0 || !boxesOverlap(other, unit)) {
										other = other.next;
										continue;
									}
									unit.payload = 0;
									unit.velocityY = 0;
									unit.halted = true;
									retireUnit(unit, unit.flags & 0x4000, false);
									if (shakeLevel <= 3) {
										shakeLevel = 6;
									}

									showPopup(31 );

									handled = 1;
								}
							}

							if (handled == 1) {
								break;
							}

							for (Sprite target = spriteLists[1]; target != null; target = target.next) {
								if ((target.flags & 0x2000) == 0) {

									if ((unit.flags & 0x800000) != 0 && player.linked != unit && hitsBoxes(target, unit)) {
										if (target.behavior != null) {

											releasePartner(unit, false);
											killUnit(target, 9);
										} else
										{

											if ((unit.flags & 0x2) != 0)
											{
												unit.payload = 0;
												unit.halted = true;

												retireUnit(unit, 16384 , false);
											}

											killUnit(target, -1);
										}
									} else if ((unit.flags & 0x2000) != 0 && overlapsSolid(unit, target)) {

										killUnit(target, -1);
									}
								}
							}

							for (Sprite target = spriteLists[4]; target != null; target = target.next) {
								if ((unit.flags & 0x2000) != 0 && hitsBoxes(unit, target)) {
									destroySprite(target);
								}
							}

							for (Sprite target = spriteLists[3]; target != null; target = target.next) {
								if ((unit.flags & 0x2000) != 0 && hitsBoxes(unit, target)) {
									defeatSprite(target, false, true, false);
								}

								if ((unit.flags & 0x800000) != 0 && (unit.flags & 0x2000) == 0 && (target.flags & 0x2000) == 0 && boxesOverlap(target, unit)) {
									unit.payload = 0;
									unit.velocityY = 0;
									unit.halted = true;
									retireUnit(unit, unit.flags & 0x4000, false);
									defeatSprite(target, true, true, false);
								}
							}

							for (Sprite item = spriteLists[6]; item != null; item = item.next) {
								if ((unit.flags & 0x2000) == 0 && (unit.flags & 0x800000) != 0) {
									resolveHit(item, unit, true);
								}
							}

							break;
						}
					}
				}
			}
		}

		for (Sprite enemy = spriteLists[1]; enemy != null; enemy = enemy.next) {
			if ((enemy.flags & 0x2000) == 0) {

				for (Sprite bomb = spriteLists[2]; bomb != null; bomb = bomb.next) {
					if ((bomb.flags & 0x2000) == 0 && overlapsSolid(enemy, bomb))
					{
						if (bomb.payload == 768000) {
							useCharge();
						}

						if (enemy.behavior != null) {
							enemy.health -= bomb.health;
							if (enemy.health <= 0) {
								killUnit(enemy, 9);
							}

						} else
						{
							killUnit(enemy, -1);
						}
						killUnit(bomb, -1);
					}
				}
			}
		}

		for (Sprite bush = spriteLists[4]; bush != null; bush = bush.next) {
			if (hitsBoxes(player, bush)) {
				destroySprite(bush);
			}
		}

		for (Sprite enemy = spriteLists[1]; enemy != null; enemy = enemy.next) {
			if ((enemy.flags & 0x2000) == 0 && hitsBoxes(enemy, player))
			{
				killUnit(enemy, 21);
				takeHit(1);
			}
		}

		for (Sprite bush = spriteLists[4]; bush != null; bush = bush.next) {
			for (Sprite bomb = spriteLists[2]; bomb != null; bomb = bomb.next) {
				if ((bomb.flags & 0x2000) == 0 && bush != player.linked && hitsBoxes(bomb, bush)) {
					if (bomb.payload == 768000) {
						useCharge();
					}
					bush.health -= bomb.health;

					// The bush takes the bomb's health as damage; the bomb only plays its hit
					// frame while the bush survives.
					if (bush.health > 0) {
						killUnit(bomb, 20);
					} else
					{
						destroySprite(bush);
						killUnit(bomb, -1);
					}
				}
			}
		}

		for (Sprite item = spriteLists[6]; item != null; item = item.next) {
			for (Sprite bomb = spriteLists[2]; bomb != null; bomb = bomb.next) {
				if ((bomb.flags & 0x2000) == 0) {
					resolveHit(item, bomb, false);
				}
			}

			int overlap;
			if ((overlap = penetration(item, player)) != 0) {
				if ((item.linked == null && item.vx < 0) || (item.linked != null && item.linked.vx < 0)) {
					takeHit(1);
					if (shakeLevel <= 6) {
						shakeLevel = 9;
					}
				}

				// The overlap is shifted left by 8 before it is subtracted, so an overlap of 3
				// moves player.x back by 768.
				player.x -= overlap << 8;
			}
		}

		for (Sprite bush = spriteLists[3]; bush != null; bush = bush.next) {
			if ((bush.flags & 0x200000) == 0 || (bush.flags & 0x2000) != 0 || ((bush.prev != null && bush.prev.x == bush.x))) {
				continue;
			}

			if (hitsBoxes(player, bush)) {

				if ( bush.anim.data == animationSets[8]) {
					bush.anim.play(2);
				} else
				{
					int intact = 0;
					// Counts this sprite and the ones right after it in the list that share its x.
					// A frame where (frame - 1) % 3 is 2 is skipped, so frames 3 and 6 do not
					// count; frame 0 gives -1 in Java and does count.
					for (Sprite stacked = bush; stacked != null && stacked.x == bush.x; stacked = stacked.next)
					{
						if ((stacked.anim.frame - 1) % 3 != 2)
						{
							++intact;
						}
					}
					if (intact >= 3)
					{
						takeHit(1);
					}
					defeatSprite(bush, true, false, true);
				}

				break;
			}
		}

		for (Sprite bush = spriteLists[3]; bush != null; bush = bush.next)
		{
			if ((bush.flags & 0x200000) == 0 || (bush.flags & 0x2000) != 0 || animationSets[8] == bush.anim.data) {
				continue;
			}

			for (Sprite bomb = spriteLists[2]; bomb != null; bomb = bomb.next) {
				if ((bomb.flags & 0x2000) != 0 || !hitsBoxes(bomb, bush))
				{
					continue;
				}

				if (bomb.payload == 768000) {
					useCharge();
				}

				killUnit(bomb , 20);
				bush.health -= bomb.health;

				defeatSprite(bush, false, true, false);
			}
		}

		for (Sprite puff = spriteLists[5]; puff != null; puff = puff.next) {
			if (puff.hidden) {
				continue;
			}

			// Moves the puff up 10 per tick until it is at 95 or less, so 120 settles at 90.
			if (puff.screenY > 95) {
				puff.screenY -= 10;
			}

			if (hitsBoxes(puff, player) && puff.behavior != null) {
				collectItem(puff);
			}
		}
	}

	/**
	 * Stops the unit and sets 0x2000, which the collision loops use to skip it. Clearing behavior
	 * stops any further actions.
	 */
	public static final void killUnit(Sprite enemy, int frame) {
		enemy.payload = 0;
		enemy.velocityY = 0;
		enemy.halted = true;
		enemy.flags |= 0x2000;
		enemy.flags &= ~0x200;

		enemy.behavior = null;
		enemy.behaviorData = null;

		// A frame of -1 means no death animation: the animator is marked finished instead.
		if (frame != -1) {
			enemy.anim.data = animationSets[1];

			enemy.anim.play(frame);
		} else
		{
			enemy.anim.finished = true;
		}
	}

	public static final void retireUnit(Sprite corpse, int extraFlags, boolean skipRewards) {
		// A unit carrying 0x800 loses that flag and is stopped before its death animation starts.
		if ((corpse.flags & 0x800 ) != 0) {
			corpse.flags &= ~0x800;
			corpse.payload = 0;
			corpse.velocityY = 0;
			corpse.halted = true;
		}

		int sequence;

		if ((extraFlags & 0x4000) != 0) {
			sequence = randomInRange(14, 17);

			soundPlayer.enqueue(13, 1, 100);

			if (shakeLevel <= 3) {
				shakeLevel = 6;
			}

			if (corpse.groupId >= 0) {

				int groupIndex = 0;

				// Linear search over the first groupCount slots; if the group is not found,
				// groupIndex ends equal to groupCount and the block below is skipped.
				for (; groupIndex < groupCount && groupIds[groupIndex] != corpse.groupId; groupIndex += 1);

				if (groupIndex < groupCount) {

					groupCounts[groupIndex]--;
					if (corpse != groupLeaders[groupIndex]) {

						if (groupCounts[groupIndex] <= 0) {
							addSlot((3 < chainCount) ? 3 : chainCount, corpse.screenX, corpse.screenY);

							showPopup(34 + ((4 < chainCount) ? 4 : chainCount));

							// Bonus grows with the chain: 0 for the first, 2000 for the third,
							// capped at 5000 from the sixth on. The popup index is capped at 38
							// and the slot argument at 3.
							currentScore += 1000 * (chainCount < 5 ? chainCount : 5);
							stats[2]++;

							chainCount++;

							groupLeaders[groupIndex] = null;
							// Shifts the later entries down one place so the first groupCount
							// slots stay packed with no gaps.
							for (int k = groupIndex; k < groupCount - 1; k++) {
								groupIds[k] = groupIds[k + 1];
								groupCounts[k] = groupCounts[k + 1];
								groupLeaders[k] = groupLeaders[k + 1];
							}

							groupCount--;
						}

					} else {
						groupLeaders[groupIndex] = null;
					}
				}
			}
		} else {
			sequence = randomInRange(9, 14);

			// Any retire without 0x4000 resets the chain counter used for the bonus above.
			chainCount = 0;

			soundPlayer.enqueue(13, 1, 100);

			if (corpse.groupId >= 0) {

				int groupIndex = 0;
				for (; groupIndex < groupCount && groupIds[groupIndex] != corpse.groupId; groupIndex += 1);

				if (groupIndex < groupCount) {
					groupLeaders[groupIndex] = null;
					for (int k = groupIndex; k < groupCount - 1; k++) {
						groupIds[k] = groupIds[k + 1];
						groupCounts[k] = groupCounts[k + 1];
						groupLeaders[k] = groupLeaders[k + 1];
					}

					groupCount--;
				}
			}
		}

		corpse.anim.data = animationSets[1];

		corpse.anim.play(sequence);
		// extraFlags is merged in, so 0x4000 stays on the unit along with 0x2000.
		corpse.flags |= (extraFlags | 0x2000 );

		// Breaks the link in both directions so the player no longer holds this unit.
		if (player.linked == corpse) {
			player.linked = null;
			corpse.linked = null;
		}

		if ((corpse.flags & (0x1 | 0x8 | 0x20 )) != 0) {
			stats[5]++;
		}

		// When true, no score is added and the drop is neither released nor cleared.
		if (skipRewards) {
			return;
		}

		if ((corpse.flags & 0x2 ) == 0) {
			addScore(typeData[corpse.type][7] );
		}

		if (corpse.attachment != null) {

			// A drop from a unit whose group passes sharesTrack is discarded rather than released.
			if (corpse.groupId >= 0 && sharesTrack(corpse)) {
				corpse.attachment = null;
			} else {

				corpse.attachment.x = corpse.x;
				corpse.attachment.y = corpse.y;

				// Shifts the drop by the difference in column 6 between the current box row and
				// the unit's own frame box.
				if ((corpse.flags & 0x400) != 0) {
					corpse.attachment.x += layers[mainLayer][6] - corpse.layer[6 ];
				}

				corpse.attachment.hidden = false;

				// Only a drop with no behavior gets the timer and the up-and-left launch; the dy
				// is doubled for units flagged 0x400.
				if (corpse.attachment.behavior == null) {
					corpse.attachment.timer = 25;
					if ((corpse.flags & 0x400) != 0) {
						corpse.attachment.vy = -(8 * 40);
					} else {
						corpse.attachment.vy = -(8 * 20);
					}

					corpse.attachment.vx = -(8 * 20);
				}

				corpse.attachment = null;
			}
		}
	}


    public static final void releasePartner(Sprite unit, boolean force) {
        // Bit 22 marks a sprite with a mirror in list 0. The mirror goes back to pool 7, and both
        // links are cleared before the unit is removed.
        if ((unit.flags & 4194304) != 0) {
            Sprite mirror = unit.linked;
            mirror.deactivate();
            unlinkSprite(0, mirror);
            pushSprite(7, mirror);
            unit.linked = null;
            mirror.linked = null;
            retireUnit(unit, unit.flags & 16384, force);
            return;
        }
        if ((unit.flags & 2) != 0) {
            if (unit.linked != null) {
                unit.linked.linked = null;
                unit.linked = null;
            }
            if (unit.action == unit.actions[0]) {
                unit.setAction(unit.actions[1]);
                return;
            }
        } else {
            if ((unit.flags & 256) != 0) {
                Sprite partner = unit.linked;
                unit.deactivate();
                // Clearing bit 22 on the partner keeps it from taking the mirror path above later.
                partner.flags &= -4194305;
                partner.flags |= 2048;
                unit.linked = null;
                partner.linked = null;
                return;
            }
            retireUnit(unit, unit.flags & 16384, force);
        }
    }

    public static final void defeatSprite(Sprite unit, boolean forced, boolean exact, boolean ignoreGauge) {
        if (unit.anim.data == animationSets[8]) {
            return;
        }
        if (unit.health > 0 && !forced) {
            // Frames come in groups of three from frame 1. A living sprite that is not forced only
            // steps from the first to the second frame of its group.
            if ((unit.anim.frame - 1) % 3 == 0) {
                unit.anim.setFrame(unit.anim.frame + 1);
                return;
            }
        } else {
            if (ignoreGauge && vibrationOn) {
                vibrate(500);
            }
            Sprite top = unit;
            // Earlier sprites in the list at the same x form the stack above the unit.
            while (top.prev != null && top.prev.x == top.x) {
                top = top.prev;
            }
            if ((top.groupInfo & 128) > 0 && top.payload > 0) {
                // Bit 128 is cleared first, so the stack spawns units only once. The remaining
                // value sets the third argument to 1 to 4.
                top.groupInfo &= -129;
                int count;
                if (top.groupInfo < 1) {
                    count = 1;
                } else if (top.groupInfo < 3) {
                    count = 2;
                } else if (top.groupInfo < 5) {
                    count = 3;
                } else {
                    count = 4;
                }
                spawnUnits(top, top.payload, count);
            }
            if ((unit.anim.frame - 1) % 3 != 2) {
                // Jumps to the third frame of the group, so frame 4 or 5 both become 6. The sound
                // plays only when this jump happens.
                unit.anim.setFrame(unit.anim.frame + 2 - (unit.anim.frame - 1) % 3);
                soundPlayer.enqueue(13, 1, 100);
            }
            if (unit.prev != null && unit.prev.x == unit.x && !forced) {
                unit.flags |= 8192;
            } else {
                if (unit.next != null && unit.x == unit.next.x) {
                    if ((unit.next.anim.frame - 1) % 3 != 2) {
                        unit.next.flags |= 8192;
                        unit.next.health = 0;
                        unit.next.anim.setFrame(unit.next.anim.frame + 2 - (unit.next.anim.frame - 1) % 3);
                    }
                    unit.next.knocked = true;
                    int chainLength = 0;
                    Sprite bottom = unit;
                    while (bottom.next != null && bottom.next.x == bottom.x) {
                        bottom = bottom.next;
                        chainLength++;
                    }
                    // shakeLevel is only raised here, never lowered.
                    if (chainLength > 2 && shakeLevel <= 6) {
                        shakeLevel = 9;
                    } else if (chainLength >= 1 && shakeLevel <= 3) {
                        shakeLevel = 6;
                    }
                    // Bit 128 is masked off before comparing the number of sprites below with
                    // groupInfo.
                    if (exact && chainLength == (unit.groupInfo & -129)) {
                        showPopup(34);
                    }
                }
                if (unit.prev != null && unit.prev.x == unit.x) {
                    unit.flags |= 8192;
                }
            }
            if (unit.linked != null) {
                // The partner is acted on before the links are cleared, since both steps go
                // through unit.linked.
                if ((unit.linked.flags & 2) != 0) {
                    unit.linked.setAction(unit.linked.actions[1]);
                } else {
                    retireUnit(unit.linked, unit.flags & 16384, false);
                }
                unit.linked.linked = null;
                unit.linked = null;
            }
            addScore(typeData[unit.type][7]);
            if (unit.attachment != null && !ignoreGauge) {
                unit.attachment.x = unit.x;
                if ((unit.flags & 1024) != 0) {
                    // With bit 10 set, the holder is moved from the unit's layer into main layer
                    // coordinates by the difference of their fixed-point positions.
                    unit.attachment.x += layers[mainLayer][6] - unit.layer[6];
                }
                unit.attachment.y = unit.y;
                unit.attachment.hidden = false;
                // A holder with no route is tossed up and back for 25 ticks.
                if (unit.attachment.behavior == null) {
                    unit.attachment.vx = -160;
                    unit.attachment.vy = -320;
                    unit.attachment.timer = 25;
                }
                unit.attachment = null;
            }
        }
    }

    public static final void spawnUnits(Sprite unit, int type, int count) {
        Sprite holder = spawnSprite(typeData[type][4]);
        for (int i = 0; i < count; i++) {
            Sprite object;
            // Once pool 4 is empty no more units are placed, so fewer than count may appear.
            if ((object = acquireObject(4)) != null) {
                // Positions are shifted from the last layer into main layer coordinates. Units sit
                // 10 << 8 apart, above the unit.
                object.init(type, unit.x - (layers[layers.length - 1][6] - layers[mainLayer][6]), unit.y - 768, -1, false);
                object.vx = randomInRange(80, 120);
                object.flags |= 64;
                // A random start tick keeps the spawned animations out of step.
                object.anim.tick += randomInRange(0, object.anim.endFrame - object.anim.startFrame - 1);
                object.x += 10 * i << 8;
                object.y -= (randomInRange(0, 5) << 8) + 2;
                object.attachment = holder;
            }
        }
    }

    public static final void destroySprite(Sprite sp) {
        sp.anim.setFrame(3);
        sp.flags |= 8192;
        sp.payload = 0;
        sp.halted = true;
        addScore(typeData[sp.type][7]);
        if (sp.attachment != null) {
            // The holder stays active while any other sprite in the same list still uses it.
            if (!sharesTrack(sp)) {
                sp.attachment.active = false;
                sp.attachment.anim.finished = true;
            }
            sp.attachment = null;
        }
    }

    public static final void takeHit(int count) {
        // While invincible, a hit is not counted at all.
        if (!invincible) {
            comboCount++;
            wasHit = true;
            // Shake rises with the hit count, to 6, 9, then 14, and is never lowered.
            if (comboCount == 1) {
                if (shakeLevel <= 3) {
                    shakeLevel = 6;
                }
            } else if (comboCount == 2) {
                if (shakeLevel <= 6) {
                    shakeLevel = 9;
                }
            } else if (shakeLevel <= 11) {
                shakeLevel = 14;
            }
            if (comboCount < 2) {
                soundPlayer.enqueue(12, 1, 100);
            } else {
                soundPlayer.enqueue(11, 1, 100);
            }
            removeTime(count > 1 ? 2 : 1);
            showPopup(25);
            decreaseGauge();
        }
    }

    public static final void useCharge() {
        if (storedCharges > 0) {
            storedCharges--;
            charges++;
            // A stored charge is used up even when charges is already at the cap of 4.
            if (charges > 4) {
                charges = 4;
            }
            cooldown = 0;
        }
    }

    public static final void resolveHit(Sprite unit, Sprite other, boolean alt) {
        if (other != null && (alt || !hitsBoxes(other, unit)) && (!alt || !boxesOverlap(other, unit))) {
            if (!alt && overlapsSolid(other, unit) || alt && hitsBoxes(unit, other)) {
                if (!alt) {
                    if (other.payload == 768000) {
                        useCharge();
                    }
                    killUnit(other, 20);
                    unit.hits++;
                    // Every third hit sets bit 25 and resets the count.
                    if (unit.hits == 3) {
                        unit.hits = 0;
                        unit.flags |= 33554432;
                        return;
                    }
                } else {
                    retireUnit(other, other.flags & 16384, false);
                }
            }
        } else {
            if (other != null) {
                if (!alt && other.payload == 768000) {
                    useCharge();
                }
                if (!alt) {
                    killUnit(other, 20);
                } else {
                    retireUnit(other, other.flags & 16384, false);
                }
            } else if (unit.action == unit.actions[3] || unit.action == unit.actions[4]) {
                return;
            }
            // Bit 24 skips all health and stage changes. Bit 12 without bit 14 lets health drop by
            // the other sprite's health, or by 10 when there is none.
            if ((unit.flags & 16777216) == 0) {
                if ((unit.flags & 4096) != 0 && (unit.flags & 16384) == 0) {
                    if (other != null) {
                        unit.health -= other.health;
                    } else {
                        unit.health -= 10;
                    }
                }
                if (unit.health <= 0) {
                    unit.health = typeData[unit.type][6];
                    // move the damage stage flag (bits 26-29) one step up
                    int bit = 26;
                    while (bit < 30) {
                        if ((unit.flags & 1 << bit) == 0) {
                            bit++;
                            continue;
                        }
                        unit.flags &= ~(1 << bit);
                        if (bit + 1 < 30) {
                            unit.flags |= 1 << bit + 1;
                        }
                        break;
                    }
                    // 1006632960 masks bits 26-29. Once the stage flag moves past bit 29 none is
                    // set, and the unit is destroyed for 100 times its score.
                    if ((unit.flags & 1006632960) == 0) {
                        unit.setAction(unit.actions[3]);
                        addScore(typeData[unit.type][7] * 100);
                        if (shakeLevel <= 6) {
                            shakeLevel = 9;
                        }
                        if (typeData[unit.type][4] == 1) {
                            unit.anim.play(unit.frameSet[1]);
                            return;
                        }
                        return;
                    }
                    int stage;
                    // stage is 0..3 for bits 26..29. Example: bit 27 gives frame baseFrame + 1.
                    for (stage = 26; stage < 30 && (unit.flags & 1 << stage) == 0; stage++) {}
                    stage -= 26;
                    if (typeData[unit.type][4] == 1) {
                        unit.frameSet[0] = (short) stage;
                    }
                    if (stage < 4) {
                        unit.anim.setFrame(unit.baseFrame + stage);
                        return;
                    }
                    return;
                }
                if ((unit.flags & 4096) != 0 && (unit.flags & 16384) == 0) {
                    if (unit.actions[1] != -1) {
                        unit.previousAction = unit.action;
                        unit.setAction(unit.actions[1]);
                        return;
                    }
                    // Bit 14 is set unless the other sprite has 3 health or less.
                    if (other == null || other != null && other.health > 3) {
                        unit.flags |= 16384;
                    }
                    if (typeData[unit.type][4] == 1) {
                        unit.anim.play(typeData[unit.type][3]);
                    } else {
                        unit.overlay.setFrame(typeData[unit.type][3]);
                    }
                    unit.mode = 4;
                    return;
                }
            }
        }
    }

    public static final void collectItem(Sprite item) {
        item.active = false;
        item.anim.finished = true;
        // typeData[6] picks the effect: 1 gives an extra life, 2 a shield, 3 score.
        switch (typeData[item.type][6]) {
            case 1:
                showPopup(27);
                increaseGauge();
                return;
            case 2:
                showPopup(28);
                stopPlayers();
                soundPlayer.enqueue(10, 1, 100);
                addBomb();
                return;
            case 3:
                showPopup(26);
                addScore(typeData[item.type][7]);
                break;
            default:
                break;
        }
    }

    public static final boolean sharesTrack(Sprite unit) {
        // Walks both directions of the unit's list. A null holder matches other sprites whose
        // holder is also null.
        for (Sprite before = unit.prev; before != null; before = before.prev) {
            if (before.attachment == unit.attachment) {
                return true;
            }
        }
        for (Sprite after = unit.next; after != null; after = after.next) {
            if (after.attachment == unit.attachment) {
                return true;
            }
        }
        return false;
    }

    public static final void clearSharedHolder(Sprite unit) {
        // Clears the holder on every other sprite sharing it, but leaves the unit's own.
        for (Sprite before = unit.prev; before != null; before = before.prev) {
            if (before.attachment == unit.attachment) {
                before.attachment = null;
            }
        }
        for (Sprite after = unit.next; after != null; after = after.next) {
            if (after.attachment == unit.attachment) {
                after.attachment = null;
            }
        }
    }

    public static final void drawLayer(int layer, int x, int y) {
        if (tileMaps[layer] == null) {
            // A layer with no tile map is drawn as a repeating image strip.
            drawPlainLayer(layer, x, y);
            return;
        }
        drawTiledLayer(layer, x, y);
    }

    public static final void drawPlainLayer(int layer, int x, int y) {
        int[] state;
        int segment = (state = layers[layer])[10];
        // Segment lengths are counted in 10 pixel tiles; start is where the previous segment ends.
        int span = segments[layer][segment][1] * 10;
        int start = 0;
        int drawn = 0;
        int scroll = state[0];
        if (segment != 0) {
            start = segments[layer][segment - 1][2] * 10;
        }
        int srcX = (scroll - start) % span;
        // Repeats the strip until 130 pixels are covered. Example: span 60 and srcX 15 draw 45, 60
        // and 60 pixels.
        while (drawn < 130) {
            canvasGraphics.drawRegion(tileImages[layer], srcX, 0, span - srcX, tileImages[layer].getHeight(), 0, x + drawn, y, Graphics.TOP | Graphics.LEFT);
            drawn += span - srcX;
            srcX = 0;
        }
    }

    public static final void drawTiledLayer(int layer, int x, int y) {
        int[] state;
        // Integer division truncates toward zero, so for a negative scroll the column is moved one
        // further left.
        int column = (state = layers[layer])[0] / 10;
        if (state[0] < 0) {
            column--;
        }
        int row = state[1] / 10;
        // New columns are rendered only when the last pixel step in state[4] carried the scroll
        // into another 10 pixel column.
        int scrolled = state[4] != 0 && (state[0] - state[4]) / 10 != column ? 1 : 0;
        if (scrolled != 0) {
            if (state[4] > 0) {
                // A jump wider than the 140 pixel buffer is clamped, so at most one full buffer of
                // columns is redrawn.
                if (state[4] > 140) {
                    state[4] = 140;
                }
                renderColumns(layer, column, row, column + 1 - state[4] / 10, column + 1, 13);
            } else {
                if (state[4] <= -140) {
                    state[4] = -139;
                }
                renderColumns(layer, column, row, column, column - state[4] / 10, 1);
            }
        }
        // the layer buffer is a 140 pixel wide ring; draw it in two pieces
        int bufferX = state[0] % 140;
        // Java's % keeps the sign of the dividend, so -5 stays -5 and is shifted to 135.
        if (state[0] < 0) {
            bufferX += 140;
        }
        int bufferY = state[1] % ((state[3] + 1) * 10);
        // The first 10 pixels past bufferX are skipped, so the two pieces cover 130 pixels.
        // Example: state[0] = 25 gives bufferX 25 and rightWidth 105, drawing buffer 35..139 at x
        // and 0..24 at x + 105.
        int rightWidth = 140 - bufferX - 10;
        int height = state[3] * 10 - bufferY;
        if (rightWidth > 0) {
            canvasGraphics.drawRegion(layerBuffers[layer], bufferX + 10, bufferY, rightWidth, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
        canvasGraphics.drawRegion(layerBuffers[layer], 0, bufferY, bufferX, height, 0, x + rightWidth, y, Graphics.TOP | Graphics.LEFT);
        // A step clamped to 140 is reset to 0 here; smaller steps are left for updateLayers to
        // overwrite.
        if (state[4] == 140) {
            state[4] = 0;
        }
    }

    public static final void renderColumns(int layer, int column, int row, int from, int to, int shift) {
        int[] state = layers[layer];
        bufferGraphics = layerBuffers[layer].getGraphics();
        if (layer == mainLayer) {
            mainLayerDirty = true;
        }
        for (int col = from; col <= to; col++) {
            int tileColumn;
            int bufferX;
            // Columns map onto the 140 pixel ring in 10 pixel slots; a negative remainder is moved
            // back into 0..139.
            if ((bufferX = (tileColumn = shift + col) * 10 % 140) < 0) {
                bufferX += 140;
            }
            tileColumn--;
            int segment;
            // The segment index in state[10] changes by at most one per rendered column.
            if ((segment = state[10]) < segments[layer].length - 1 && tileColumn >= segments[layer][segment][2]) {
                state[10]++;
                segment++;
            } else if (segment > 0 && tileColumn < segments[layer][segment - 1][2]) {
                state[10]--;
                segment--;
            }
            short segmentStart = segment == 0 ? 0 : segments[layer][segment - 1][2];
            short segmentLength = segments[layer][segment][1];
            short segmentBase = segments[layer][segment][0];
            int tile;
            // Columns left of the segment start are wrapped back into the segment's tile range.
            if ((tile = (tileColumn - segmentStart) % segmentLength + segmentBase) < 0) {
                tile = (tile - segmentStart) % segmentLength + (segmentLength + segmentBase);
            }
            for (int r = 0; r <= state[3]; r++) {
                int tileRow;
                // Rows wrap in a buffer of state[3] rows of 10 pixels, while r runs to state[3]
                // inclusive.
                int bufferY = ((tileRow = row + r) - 1) * 10 % (state[3] * 10);
                drawTile(layer, tile + (tileRow - 1) * state[2], bufferX, bufferY);
            }
        }
    }

    public static final void drawTile(int layer, int index, int x, int y) {
        // Indexes outside the tile map are skipped, so positions past the map edges draw nothing.
        if (index >= 0 && index < tileMaps[layer].length) {
            int tile;
            // The byte is masked to 0..255. Tiles are 10x10 cells in row-major order: with an 80
            // pixel wide sheet, tile 19 comes from x 30, y 20.
            int srcX = (tile = tileMaps[layer][index] & 0xff) * 10 % tileImages[layer].getWidth();
            int srcY = tile / (tileImages[layer].getWidth() / 10) * 10;
            bufferGraphics.drawRegion(tileImages[layer], srcX, srcY, 10, 10, 0, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
    }

    public static final void updateLayers() {
        if (layersFrozen) {
            return;
        }
        for (int i = 0; i < layerCount; i++) {
            // Position [6] is fixed point with 8 fraction bits, and [7] is added to it each frame.
            // [0] follows its integer part and [4] holds this frame's pixel step. Example: [6]
            // going from 0x0F0 to 0x110 moves [0] from 0 to 1 with [4] = 1.
            layers[i][6] += layers[i][7];
            int delta;
            if ((delta = (layers[i][6] >> 8) - layers[i][0]) != 0) {
                layers[i][4] = delta;
            } else {
                layers[i][4] = 0;
            }
            layers[i][0] += layers[i][4];
        }
        // Cleared after the positions move; renderColumns sets it again when it redraws the main
        // layer.
        mainLayerDirty = false;
    }

    public static final void setScrollSpeed(int speed) {
        layers[mainLayer][7] = speed * 10;
        for (int i = 0; i < layerCount; i++) {
            if (i != mainLayer) {
                int base = layers[mainLayer][7];
                int factor = layers[i][8];
                int offset = layers[i][9];
                // Other layers move at factor/256 of the main speed plus an offset. Example: speed
                // 3 gives 30, and factor 128 with offset 2 gives 17.
                layers[i][7] = base * factor / 256 + offset;
            }
        }
    }

    /**
     * The unit must already be unlinked, since its prev and next are overwritten.
     */
    public static final void pushSprite(int list, Sprite unit) {
        unit.prev = null;
        unit.next = spriteLists[list];
        if (spriteLists[list] != null) {
            spriteLists[list].prev = unit;
        }
        spriteLists[list] = unit;
    }

    public static final void unlinkSprite(int list, Sprite unit) {
        if (unit.next != null) {
            unit.next.prev = unit.prev;
        }
        // The head is checked before prev, so the list slot is updated for a head that has no
        // prev.
        if (spriteLists[list] == unit) {
            spriteLists[list] = unit.next;
        } else if (unit.prev != null) {
            unit.prev.next = unit.next;
        }
        unit.prev = null;
        unit.next = null;
    }

    public static final Sprite acquireObject(int type) {
        // An empty pool, or a type outside 0..6, yields null.
        if (type >= 7 || type < 0 || spriteLists[type + 7] == null) {
            return null;
        }
        Sprite object = spriteLists[type + 7];
        unlinkSprite(type + 7, object);
        pushSprite(type, object);
        return object;
    }

   	
    public static final void updateLevel() {
		if( nextItemDef >= itemDefs.length )
		{
			return;
		}
		
		// if we start with a pause then delay
		if( itemDefs[ nextItemDef ][ 0 ] == 1 )
		{
			levelTime--;
			if( levelTime != 0 )
			{
				// The pause countdown reloads from the entry when it drops below zero. Starting
				// from combo 0 with a value of 3, the call that reloads returns, the next two
				// return at 2 and 1, and the fourth reaches 0 and starts the level.
				if( levelTime < 0 ) levelTime = itemDefs[ nextItemDef ][ 1 ];
				return;
			}
			mainLayerDirty = true;	///< if hit 0 then start
		}
		
		if( mainLayerDirty == false ) return;		///< do nothing when not started
            
		// wait until the player's value reaches the entry's threshold
		if( itemDefs[ nextItemDef ][ 0 ] == 0 )
		{
			// The threshold compares stat / 10 + 13. A stat of 870 gives 100, so an entry with
			// threshold 100 runs now.
			int score = layers[ mainLayer ][ 0 ] / 10;
            score += 13;
			if( score < itemDefs[ nextItemDef ][ 1 ] )
			{
				return;
			}
		}
		
		debugStage = 4001;
        
		// run the command lines belonging to this entry
		short partnerType = -1;
		short partnerParam = -1;
		short firstCommand = itemDefs[ nextItemDef ][ 2 ];
		int end = firstCommand + itemDefs[ nextItemDef ][ 3 ];

		debugStage = 4002;
		debugStage = 4003;
		for( int c = firstCommand; c < end; c++ )
		{
			Sprite who = null;
			switch( commands[ c ][ 0 ] )
			{
				case 0:
				case 7:
					{
						if( ( commands[ c ][ 0 ] == 0 && ( who = acquireObject( 0 ) ) == null ) || 
								( ( commands[ c ][ 0 ] == 7 && ( who = acquireObject( 6 ) ) == null )) )
						{
							// A failed acquire clears the held partner so it is not attached to
							// some later, unrelated row.
							partnerType = -1;	///< prevent following linked sprite from adding to another
                            partnerParam = -1;
							break;
						}
						
                        // remember this entry so the next one gets it as a linked partner
						short actorIndex = commands[ c ][ 1 ];
						// Entities with flag 0x0100 are not spawned here. Their type and target
						// are held in partnerType/partnerParam, and the next spawned row gets a partner built
						// from them.
						if( ( typeData[ actorIndex ][ 5 ] & 0x0100 ) != 0 )
						{
                            partnerType = commands[ c ][ 1 ];
                            partnerParam = commands[ c ][ 2 ];
							break;
						}
						
						who.init( commands[ c ][ 1 ], commands[ c ][ 7 ], 
								commands[ c ][ 8 ], commands[ c ][ 2 ], true );
                        
						if( partnerParam != -1 && partnerType != -1 )
						{
							Sprite partner;
							if( ( partner = acquireObject( 0 ) ) == null )
                            {
                                partnerType = -1;	///< prevent following linked sprite from adding to another
                                partnerParam = -1;
                                break;
                            }
                            partner.init( partnerType, commands[ c ][ 7 ], 
								commands[ c ][ 8 ], partnerParam, true );
                            who.linked = partner;
                            partner.linked = who;
							if( ( who.flags & 0x0002 ) == 0 )
							{
								who.hidden = true;
							}
							who.flags &= ~0x00000400;
							who.flags |= 0x00400000;				// set linked
                            
							partnerType = -1;	///< prevent further links from occurring
                            partnerParam = -1;
						}
						
						if( ( who.flags & 0x0002 ) != 0 )
						{
							who.flags |= 0x00004000;
						}
						
						// unpack the movement settings from the packed command words
						who.moveFlags = (byte)( commands[ c ][ 4 ] & 0x000F );
						// Packed movement word: bits 0-3 are moveFlags, bits 4-10 moveSpeed, bits
						// 11-15 movePattern. For example, 0x1234 gives flags 4, speed 35 and
						// pattern 2. The next word holds moveStep in its low byte and moveCount in
						// its high byte.
						who.moveSpeed = (byte)( ( commands[ c ][ 4 ] & 0x07F0 ) >> 4 );
						who.movePattern = (byte)( ( commands[ c ][ 4 ] & 0xF800 ) >> 11 );
						who.moveStep = (byte)( commands[ c ][ 5 ] & 0x00FF );
						who.moveCount = (byte)( ( commands[ c ][ 5 ] & 0xFF00 ) >> 8 );
						who.moveDelay = commands[ c ][ 6 ];
						// moveCount is stored one less than the packed count. A high byte above
						// 127 turns negative in the byte cast.
						who.moveCount--;
						
						// the last of a run of type 7 entries becomes the target of the others in list 6
                        if( ( commands[ c ][ 0 ] == 7 ) && (((c + 1) == end) || ( commands[ c + 1 ][ 0 ] != 7 )) )
                        {
                            for( Sprite s = spriteLists[ 6 ]; s != null; s = s.next )
                            {
                                if( s == who ) continue;
                                s.linked = who;
                            }
                            who.linked = null;
                        }
                        
						if( commands[ c ][ 0 ] == 0 )
						{
                            who.attachment = spawnSprite( commands[ c ][ 3 ] );
						}
						
						// if secondary sprite, then link to primary
						if( commands[ c ][ 8 ] == 0x000B )
						{
							Sprite primary = null;
							for( Sprite s = spriteLists[ 3 ]; s != null; s = s.next )
							{
                                if( s.type == who.type )
                                {
                                    primary = s;
                                }
							}
							
							if( primary != null )
							{
								who.linked = primary;
								primary.linked = who;
								// A secondary sprite is placed directly above the last list-3
								// sprite of the same type, offset by that sprite's height in 1/256
								// units.
								who.y = primary.y - (primary.height << 8);
							}
						}
                        
						if( commands[ c ][ 0 ] == 0 ) stats[ 6 ]++;
						break;
					}
					
				case 2:		// group spawned at one point, each with a growing offset
					{
						Sprite holder = spawnSprite( commands[ c ][ 6 ] );
						int width = 0;
						short memberCount = commands[ c ] [ 1 ];
						short leaderIndex = commands[ c ] [ 2 ];
						short flags = commands[ c ] [ 3 ];
						for( int s = 0; s < memberCount; s++ )
						{
							if( ( who = acquireObject( 0 ) ) == null )
                            {
                                continue;
                            }
							
                            who.init( commands[ c ] [ 4 ], commands[ c ] [ 10 ], commands[ c ] [ 11 ], commands[ c ] [ 5 ], true );
							if( partnerParam != -1 && partnerType != -1 )
							{
								Sprite partner;
								if( ( partner = acquireObject( 0 ) ) == null ) continue;
                                partner.init( partnerType, commands[ c ] [ 10 ], commands[ c ] [ 11 ], partnerParam, true );
                                who.linked = partner;
                                partner.linked = who;
								if( ( who.flags & 0x0002 ) == 0 )
								{
									who.hidden = true;
								}
								who.flags &= ~0x00000400;
								who.flags |= 0x00400000;				// set linked
							}
							who.groupId = (short)c;
							who.groupOffset = (short)width;
							who.moveFlags = (byte)( commands[ c ][ 7 ] & 0x000F );
							who.moveSpeed = (byte)( ( commands[ c ][ 7 ] & 0x07F0 ) >> 4 );
							who.movePattern = (byte)( ( commands[ c ][ 7 ] & 0xF800 ) >> 11 );
							who.moveStep = (byte)( commands[ c ][ 8 ] & 0x00FF );
							who.moveCount = (byte)( ( commands[ c ][ 8 ] & 0xFF00 ) >> 8 );
							who.moveDelay = commands[ c ][ 9 ];
                            who.moveCount--;
							
							// Bit s of the flags word selects which members keep moveFlags bits
							// 2-3. Members whose bit is clear lose those two bits.
							if( ( flags & ( 1 << s ) ) == 0 )
							{
                                who.moveFlags &= ~0x000C;
							}
                            
							if( ( leaderIndex == s ) || ( who.flags & 0x0002 ) != 0 )
							{
                                who.flags |= 0x00004000;
							}
                            // Each member's groupOffset grows by the step. A step of 10 gives 0,
                            // 10, 20. A member whose acquire fails skips the increment.
                            width += commands[ c ] [ 12 ];
							
							// save stuff
							if( leaderIndex == s )
							{
								// At most 6 marked groups are recorded. Later ones are spawned but
								// not tracked in groupIds, groupCounts or groupLeaders.
								if( groupCount < 6 )
								{
                                    groupIds[ groupCount ] = (short)c;
                                    groupCounts[ groupCount ] = (byte)memberCount;
                                    groupLeaders[ groupCount ] = who;
                                    groupCount++;
                                    stats[ 3 ]++;
								}
							}
							stats[ 6 ]++;
                            who.attachment =  holder;
						}
						// The held partner has already been given to every member of this group,
						// so it is dropped here.
						partnerType = -1;	///< prevent following linked sprite from adding to another
                        partnerParam = -1;
						break;
					}
					
				case 3:		// row of objects, each shifted by a fixed step
					{
						Sprite holder = spawnSprite( commands[ c ][ 6 ] );
						short memberCount = commands[ c ][ 1 ];
						short leaderIndex = commands[ c ][ 2 ];
						short flags = commands[ c ] [ 3 ];
                        int gX = commands[ c ] [ 10 ];
                        int gY = commands[ c ] [ 11 ];
						for( int s = 0; s < memberCount; s++ )
						{
							if( ( who = acquireObject( 0 ) ) == null ) continue;
							who.init( commands[ c ] [ 4 ], gX, gY, commands[ c ] [ 5 ], true );
							if( partnerParam != -1 && partnerType != -1 )
							{
								Sprite partner;
								if( ( partner = acquireObject( 0 ) ) == null ) continue;
								partner.init( partnerType, gX, gY, partnerParam, true );
                                who.linked = partner;
                                partner.linked = who;
								if( ( who.flags & 0x0002 ) == 0 )
								{
									who.hidden = true;
								}
								who.flags &= ~0x00000400;
								who.flags |= 0x00400000;				// set linked
							}
							who.groupId = (short)c;
							who.moveFlags = (byte)( commands[ c ][ 7 ] & 0x000F );
							who.moveSpeed = (byte)( ( commands[ c ][ 7 ] & 0x07F0 ) >> 4 );
							who.movePattern = (byte)( ( commands[ c ][ 7 ] & 0xF800 ) >> 11 );
							who.moveStep = (byte)( commands[ c ][ 8 ] & 0x00FF );
							who.moveCount = (byte)( ( commands[ c ][ 8 ] & 0xFF00 ) >> 8 );
							who.moveDelay = commands[ c ][ 9 ];
							who.moveCount--;
                            
							if( ( flags & ( 1 << s ) ) == 0 )
							{
								who.moveFlags &= ~0x000C;
							}
							
							if( ( leaderIndex == s ) || ( who.flags & 0x0002 ) != 0 )
							{
								who.flags |= 0x00004000;
							}

                            // Members step by ([12], [13]). Starting at (20, 40) with step (16,
                            // 0), three members sit at x 20, 36 and 52.
                            gX += commands[ c ] [ 12 ];
							gY += commands[ c ] [ 13 ];
							
							// save stuff
							if( leaderIndex == s )
							{
								if( groupCount < 6 )
								{
                                    groupIds[ groupCount ] = (short)c;
                                    groupCounts[ groupCount ] = (byte)memberCount;
                                    groupLeaders[ groupCount ] = who;
                                    groupCount++;
                                    stats[ 3 ]++;
								}
							}
							stats[ 6 ]++;
                            who.attachment = holder;
						}
						partnerType = -1;	///< prevent following linked sprite from adding to another
                        partnerParam = -1;
						break;
					}
					
				case 4:
					{
						dialogText = commands[ c ] [ 2 ];
						dialogPages = (byte)commands[ c ] [ 1 ];
						portraitAnim = commands[ c ] [ 3 ];
						portraitSequence = commands[ c ] [ 4 ];
						gameState = 33;
						actionPending = true;
						break;
					}
					
				case 6:		// stacked objects in list 3
					{
						Sprite holder = null;
						who = acquireObject( 3 );
                        holder = spawnSprite( commands[ c ][ 3 ] );
                        if( who == null ) break;
						who.init( commands[ c ][ 1 ], commands[ c ][ 4 ], commands[ c ][ 5 ], -1, true );
						who.duration = commands[ c ][ 2 ];
						who.timer = 0;
						who.shown = false;
                        // The frame table has 4 bytes per frame, and the first two are a
                        // little-endian word. Its low 13 bits index the part table, which has 6
                        // bytes per part, with the height at byte 4. For example, bytes 0x05, 0x20
                        // give part 5, read at partTable[34].
                        int frameOffset = who.anim.frame * 4;
                        int partIndex = ( who.anim.data.frameTable[ frameOffset ] & 0xFF ) | ( ( who.anim.data.frameTable[ frameOffset + 1 ] & 0xFF ) << 8 );
                        partIndex &= 0x1FFF;
						if( typeData[ commands[ c ][ 1 ] ][ 0 ] == 23 )
						{
                            who.height = 0;
						}
						else
                        {
                            who.height = who.anim.data.partTable[ partIndex * 6 + 4 ] & 0xFF;
                        }
						
						// shift the following objects of the same type up by this one's height
                        int stacked = 0;
                        // Every following sprite of the same type moves up by this one's height.
                        // Positions are in 1/256 units, hence the << 8. stacked counts how many
                        // moved.
                        for( Sprite s = who; s.next != null && s.next.type == s.type; s = s.next )
                        {
                            s.next.y -= who.height << 8;
                            stacked++;
                        }
                        
						// The last row of a stack gets groupInfo = count | 0x80. A stack ends when
						// the next row is not type 6 or has a different x word. c == end - 1 is
						// tested first so c + 1 is never read out of range.
						if( ( c == end - 1 ) ||
							( commands[ c + 1][ 0 ] != 6 ||	///< if this is the last one and not joined in group
							commands[ c ][ 4 ] != commands[ c + 1 ][ 4 ] ) ) 
						{
                            who.groupInfo = stacked | ( 0x80 );
						}
							
                        who.attachment = holder;
						break;
					}
					
				case 8:
				case 9:		// add to the value; 9 also ends the level
					{
						int value = commands[ c ][ 1 ];
						if( commands[ c ] [ 0 ] == 8 )
						{
							if( currentDifficulty == 1 )
							{
								// Integer cut for difficulty. A value of 100 becomes 88 on
								// difficulty 1 and 75 on difficulty 2. Type 9 values are never
								// reduced.
								value -= ( value * 1 / 8 );
							}
							else if( currentDifficulty == 2 )
							{
								value -= ( value * 1 / 4 );					
							}
						}
						
						timeLeft += value;

						if( commands[ c ][ 0 ] == 9 )
						{
                            nextLevel();
							// Setting c past end stops the loop, so rows after a type 9 in this
							// entry never run.
							c = end + 1;
                            flashTimer = (short)value;
						}
						break;
					}
				default:
					break;
			}
		}
        
		// nextItemDef only advances once the entry's commands have run. Every early return leaves the
		// same entry to be retried on the next call.
		nextItemDef++;
	}
	
    public static final Sprite spawnSprite( int idx )
    {
        if( idx == -1 )
        {
            return null;
        }
        Sprite s;
        if( ( s = acquireObject( 5 ) ) == null )
            return null;
        s.init( idx, 0, 0, typeData[ idx ][ 4 ], true );
        // Attachment sprites come from list 5 and get the top flag bit. An index of -1 means no
        // attachment.
        s.flags |= 0x80000000;
        s.hidden = true;
        return s;
    }

    public static final void nextLevel()
    {
        if( ( chapter & 1 ) == 0 )
        {
            gameState = 39;
        }
        else
        {
            gameState = 41;
            // The count covers the units still in list 0, skipping those with flag 0x2000.
            for( Sprite s = spriteLists[ 0 ]; s != null; s = s.next )
            {
                if( ( s.flags & 0x00002000 ) != 0 ) continue;
                stats[ 5 ]++;
            }
			
        }
        hudDirty = 0;
        chapter++;
        chunkIndex = 0;
        loadStep = 1;
        recordIndex = 0;
        menuIndex = 0;
        
        
        // maxLevel only grows and is capped at 25. Chapter 26 or higher stores 25.
        if( chapter > maxLevel )
        {
            if( chapter < 26 )
            {
                maxLevel = chapter;
            }
            else maxLevel = 25;
        }
    }

    public static final void addScore( int points )
    {
        currentScore += points;
        // Bit 0x01 makes the next paintHud redraw the bonus field.
        hudDirty |= 0x01;
    }
	
    public static final void paintHud()
    {
		int i = 0;
        int x = 0;
        canvasGraphics.setClip( -1, 9, 130, 99 );
        for( i = 0; i < slotCount; i++ )
        {
			// Items waiting at the top of the play area (y <= 9) skip their delay. While the delay
			// counts down, the item is drawn in place with image 48.
			if( positions[ i ][ 1 ] <= 9 ) delays[ i ] = -1;

			if( delays[ i ] >= 0 )
            {
                delays[ i ]--;
                canvasGraphics.drawImage( images[ 48 ][ 0 ],
                        positions[ i ][ 0 ], positions[ i ][ 1 ], Graphics.TOP | Graphics.LEFT );
            }
            else
            {
                // Movement stops per axis once x reaches 98 or y reaches 9.
                if( positions[ i ][ 0 ] < 98 )
                {
					positions[ i ][ 0 ] += slotOffset[ i ][ 0 ];
                }
				
				if( positions[ i ][ 1 ] > 9)
				{
                    positions[ i ][ 1 ] += slotOffset[ i ][ 1 ];
				}
				
                canvasGraphics.drawImage( images[ 44 + slotKinds[ i ] ][ 0 ],
                        positions[ i ][ 0 ], positions[ i ][ 1 ], Graphics.TOP | Graphics.LEFT );
				// once it reaches the top bar, collect it and close the gap in the list
				if( positions[ i ][ 1 ] <= 12 )
				{
					// A collected item of kind k adds k + 2, so kind 1 adds 3.
					stats[ 4 ] += ( slotKinds[ i ] + 2 );
					addTime( slotKinds[ i ] + 2 );
					// slotCount always drops. Later entries shift down only when this was not
					// the last one, and i-- reprocesses the shifted entry this frame.
					if( i < --slotCount )
					{
						for( int n = i; n < slotCount; n++ )
						{
							positions[ n ][ 0 ] = positions[ n + 1 ][ 0 ];
							positions[ n ][ 1 ] = positions[ n + 1 ][ 1 ];
							slotOffset[ n ][ 0 ] = slotOffset[ n + 1 ][ 0 ];
							slotOffset[ n ][ 1 ] = slotOffset[ n + 1 ][ 1 ];
							slotKinds[ n ] = slotKinds[ n + 1 ];
							delays[ n ] = delays[ n + 1 ];
						}
						i--;
					}
				}
            }
        }
        

        
        canvasGraphics.setClip( -1, 0, 130, 108);
        // The score is redrawn every frame while timeLeft is a multiple of 10.
        if( ( timeLeft % 10 ) == 0 ) hudDirty |= 0x04;

		if( flashTimer >= 0 )
		{
			flashTimer--;
			hudDirty |= 0x08;
			// flashTimer keeps the popup bit set while it counts down. From 2, it sets the bit for
			// three frames, and the third frame, which reaches -1, forces a full redraw.
			if( flashTimer == -1 ) hudDirty = 0xFF;
		}
		
		if( gaugeValue < 0 )
		{
			hudDirty |= 0x02;
		}
		
        if( ( hudDirty & 0xFF ) != 0 )
        {
            // clear display if necessary
            canvasGraphics.setClip( 0, 0, 128, 116 );
            if( ( hudDirty & 0xFF ) == 0xFF )
            {
				if( ( hudDirty & 0x100 ) == 0x100 ) canvasGraphics.setColor( 0xFF0000 );
				else canvasGraphics.setColor( 0 );
            
                canvasGraphics.setClip( 0, 0, 128, 9 );
                canvasGraphics.fillRect( 0, 0, 128, 9 );
                canvasGraphics.setClip( 0, 108, 128, -14 );
                canvasGraphics.fillRect( 0, 108, 128, -14 );
                canvasGraphics.setClip( 0, 0, -1, 116 );
                canvasGraphics.fillRect( 0, 0, -1, 116 );
                canvasGraphics.setClip( 129, 0, -1, 116 );
                canvasGraphics.fillRect( 129, 0, -1, 116 );
            
                canvasGraphics.setClip( 0, 108, 128, 116 );
                // Three digits of timeLeft / 10, so values wrap. 12340 shows "234".
                x = timeLeft / 10;
                textBuffer[ 0 ] = (byte) ( ( x / 100 ) % 10 + '0' );
                textBuffer[ 1 ] = (byte) ( ( x / 10 ) % 10 + '0' );
                textBuffer[ 2 ] = (byte) ( ( x / 1 ) % 10 + '0' );
				if( fontId == 1 ) textBuffer[ 3 ] = '\"';
				else textBuffer[ 3 ] = 's';
				
            }
        
			// draw popup if necessary
			if( ( hudDirty & 0x08 ) != 0 ) 
			{
				drawPopup();
			}
			
            if( ( hudDirty & 0xFF ) == 0xFF || ( hudDirty & 0x20 ) == 0x20 )
            {
                canvasGraphics.setClip( 0, 0, 128, 116 );
                // The shared cursor is switched to animationSets[31] only for this draw and restored
                // to animationSets[1], sequence 8, afterwards.
                cursor.data = animationSets[ 31 ];
                cursor.play( 2 );
                cursor.draw( 121, 114 );
                debugStage = 14000;
                cursor.data = animationSets[ 1 ];
                cursor.play( 8 );
            }
            

			// draw gauge if necessary
			if( ( hudDirty & 0x02 ) != 0 )
			{
				drawGauge();
			}
			
            // bonus
            if( ( hudDirty & 0x01 ) != 0 )
            {
                canvasGraphics.setClip( 35, 0, 58, 9 );
				if( ( hudDirty & 0x100 ) == 0x100 ) canvasGraphics.setColor( 0xFF0000 );
				else canvasGraphics.setColor( 0 );
                canvasGraphics.fillRect( 35, 0, 58, 9 );
                drawNumber( currentScore, fontId, 35, -2, 20 );
            }
            
            // score
            if( ( hudDirty & 0x04 ) != 0 )
            {
                canvasGraphics.setClip( 95, 0, 30, 9 );
				if( ( hudDirty & 0x100 ) == 0x100 ) canvasGraphics.setColor( 0xFF0000 );
				else canvasGraphics.setColor( 0 );
                canvasGraphics.fillRect( 95, 0, 30, 9 );
                
                // get the value
                int value = timeLeft / 10;
                textBuffer[ 0 ] = (byte) ( ( value / 100 ) % 10 + '0' );
                textBuffer[ 1 ] = (byte) ( ( value / 10 ) % 10 + '0' );
                textBuffer[ 2 ] = (byte) ( ( value / 1 ) % 10 + '0' );
                if( fontId == 1 ) textBuffer[ 3 ] = '\"';
				else textBuffer[ 3 ] = 's';
                // Skipped while popupId is already 33, so the popup is not reopened every
                // frame.
                if( value <= 10 && popupId != 33 )
                {
					GameScreen.showPopup( 33 );
                }
                drawText( textBuffer, fontId, 121, -2, 24 );
            }

			// bombs
			if( ( hudDirty & 0x10 ) != 0 )
			{
                canvasGraphics.setClip( 0, 0, 36, 9 );
				if( ( hudDirty & 0x100 ) == 0x100 ) canvasGraphics.setColor( 0xFF0000 );
				else canvasGraphics.setColor( 0 );
                canvasGraphics.fillRect( 0, 0, 36, 9 );

                canvasGraphics.setClip( 0, 0, 128, 9 );
                cursor.data = animationSets[ 31 ];
                cursor.play( 0 );
                for( int k = 0; k < bombCount; k++ )
                {
                    // Bomb icons are spaced 12 pixels apart, starting at x 4.
                    cursor.draw( 4 + 12 * k, 3 );
                }
                debugStage = 15000;
                cursor.data = animationSets[ 1 ];
                cursor.play( 8 );
            }
            
            // This is reached only when some low-byte bit was set. It clears every bit, 0x100
            // included.
            hudDirty = 0;
        }
    }


	public static final void addBomb() {
		bombCount++;

		// bombCount is capped at 3. A capped gain returns without setting redraw bit 16.
		if (bombCount > 3) {
			bombCount = 3;
			return;
		}

		// hudDirty holds dirty bits: 2 gauge, 4 score, 8 popup and 16 bombs.
		hudDirty |= 16;
	}

	/** 道力增加 */
	public static final void increaseGauge() {

		// A negative gauge restarts at 0 before the gain, so -3 becomes 2.
		if (gaugeValue < 0) {
			gaugeValue = 0;
		}
		gaugeValue += 2;
		if (gaugeValue > 25) {
			gaugeValue = 25;
		}
		hudDirty |= 2;

		if (updateGaugeLevel()) {
			showPopup(29);
		}
	}

	/** 计算槽代数 */
	public static final boolean updateGaugeLevel() {

		byte oldLevel = gaugeLevel;

		// Gauge 0-3 is level 0, 4-6 is 1, 7-10 is 2, 11-14 is 3, 15-19 is 4, and 20 or more is 5.
		// The method returns true only when the level changes.
		if (gaugeValue < 4) {
			gaugeLevel = 0;
		} else if (gaugeValue < 7) {
			gaugeLevel = 1;
		} else if (gaugeValue < 11) {
			gaugeLevel = 2;
		} else if (gaugeValue < 15) {
			gaugeLevel = 3;
		} else if (gaugeValue < 20) {
			gaugeLevel = 4;
		} else {
			gaugeLevel = 5;
		}

		if (oldLevel != gaugeLevel) {
			return true;
		}

		return false;
	}

	/** 道力减少 */
	public static final void decreaseGauge() {
		gaugeValue--;
		// Dropping below -6 ends play through gameState 35, with no redraw flag.
		if (gaugeValue < -6) {
			gameState = 35;
			return;
		}
		hudDirty |= 2;

		// These values are each one below a threshold in updateGaugeLevel (4, 7, 11, 15, 20).
		// Stepping down by one keeps gaugeLevel in step without recomputing it, so both lists must
		// change together.
		if (gaugeValue == 3 || gaugeValue == 6
				|| gaugeValue == 10 || gaugeValue == 14
				|| gaugeValue == 19) {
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
			// The track is drawn only for segments below gaugeValue + 6. At 0 and above all
			// six show, and at -6 none do. While the gauge is negative its colour follows bit 4 of
			// timeLeft.
			if (index < gaugeValue + 6) {
				if (gaugeValue < 0) {
					if ((timeLeft & 4) != 0) {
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
			for (int unit = offset; unit < gaugeValue
					&& unit < offset + width; unit++) {
				canvasGraphics.fillRect(2 + unit * 2 + index + 1, 112, 2, 1);
			}
			offset += width;
		}
	}

	public static final void addTime(int amount) {
		timeLeft += amount * 10;
		hudDirty |= 4;
	}

	public static final void removeTime(int amount) {
		timeLeft -= amount * 10;
		if (timeLeft < 0)
			timeLeft = 0;

		hudDirty |= 4;
	}

	public static final void addSlot(byte type, int x, int y) {

		// At most 6 slots exist, matching the arrays built in loadStage(0). Further calls are
		// dropped.
		if (slotCount < 6) {
			// The position is clamped to x 81 and y 96. With those values the offsets become 2 +
			// 17/21 = 2 and -2 + (-87/19) = -6, since Java division truncates toward zero.
			positions[slotCount][0] = x < 100 - 19 ? x : 100 - 19;
			positions[slotCount][1] = y < 105 - 9 ? y : 105 - 9;
			slotOffset[slotCount][0] = (byte) (2 + (98 - positions[slotCount][0])
					/ 21);
			slotOffset[slotCount][1] = (byte) (-2 + (9 - positions[slotCount][1])
					/ 19);
			slotKinds[slotCount] = type;
			delays[slotCount] = 5;
			slotCount++;
		}
	}

	public static final void showPopup(int id) {
		popupId = id;
		flashTimer = 5;
		hudDirty |= 8;
		// Bit 256 is set by drawPopup while a red full-screen popup is showing. Replacing that
		// popup sets every low dirty bit so the whole screen is redrawn.
		if ((hudDirty & 256) == 256) {
			hudDirty &= 255;
			hudDirty |= 255;
		}
	}

	public static final void drawPopup() {
		// Bit 256 lives only until the next draw. It is set again below only while a red popup is
		// visible.
		hudDirty &= 255;
		if (flashTimer < 0) {
			popupId = -1;
		}

		if (popupId >= 0) {
			// The popup alternates between its colour and black whenever bit 2 of flashTimer
			// changes.
			if ((flashTimer & 2) == 2) {
				switch (popupId) {
				case 25:

				case 33:

					canvasGraphics.setColor(0xff0000);
					hudDirty |= 256;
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
			if (popupId == 25 || popupId == 33) {
				hudDirty |= 255;
				canvasGraphics.setClip(0, 0, 128, 9);
				canvasGraphics.fillRect(0, 0, 128, 9);
				canvasGraphics.setClip(0, 108, 128, -14);
				canvasGraphics.fillRect(0, 108, 128, -14);
				canvasGraphics.setClip(0, 0, -1, 116);
				canvasGraphics.fillRect(0, 0, -1, 116);
				canvasGraphics.setClip(129, 0, -1, 116);
				canvasGraphics.fillRect(129, 0, -1, 116);
				hudDirty |= 2;
			}

			canvasGraphics.setClip(62, 106, 55, 20);
			canvasGraphics.fillRect(62, 109, 55, 20);
			// texts is indexed by popup id, so ids 25 to 38 must exist in it.
			drawText(texts[popupId], 1, 88, 105, 17);
		} else {
			canvasGraphics.setColor(0);
			canvasGraphics.fillRect(60, 109, 128, 9);
		}
	}

	/** 雷达 */
	public static final void drawRadar() {

		int size;
		int x = 0;
		int y = 0;

		// Positions are in 8.8 fixed point. The sin and cos results are scaled by 10 per step.
		x = player.screenX + player.offset[0] << 8;
		y = player.screenY + player.offset[1] << 8;

		int slope = angleOf((aimX << 8) - x, (aimY << 8) - y);
		int dx = (wsin(slope) * 10 * 256) >> 8;
		int dy = (wcos(slope) * 10 * 256) >> 8;

		for (int i = 0; i < 13; i++) {
			x += (dx);
			y += (dy);

			if (i == (radarDot) || i == (radarDot + 2)) {
				canvasGraphics.setColor(0xff67ff);
				size = 3;
				x -= 3;
				y -= 3;
			} else if (i == (radarDot + 1)) {
				canvasGraphics.setColor(0xffffff);
				size = 4;
				x -= 2;
				y -= 2;
			} else {
				canvasGraphics.setColor(0x921aa6);
				size = 2;
			}

			canvasGraphics.fillRect(x >> 8, y >> 8, size, size);
		}

		canvasGraphics.setColor(0);

		// The highlight cycles through the 13 dots, 0 to 12.
		if (animating) {
			radarDot++;
			if (radarDot == 13) {
				radarDot = 0;
			}
		}
	}

	public final void keyPressed(int keyCode) {

		byte action = keyToAction(keyCode);
		// A positive keyCounters entry counts how long a key has been held, and a negative one marks a
		// released key. A key that is already held is ignored, so keyRepeated has no effect while
		// it stays down.
		if (keyCounters[action] > 0) {
			return;
		}

		byte saved = keyCounters[action];
		// Only one key may be held at a time. Every other held key is turned into released before
		// this one is set to 1.
		for (byte slot = 0; slot < 10; slot++) {
			if (keyCounters[slot] > 0) {
				keyCounters[slot] *= -1;
			}
		}
		keyCounters[action] = saved;
		if (keyCounters[action] < 0) {
			keyCounters[action] = 0;
		}

		// 170 - 44 = 126 keeps the count inside a signed byte.
		if (keyCounters[action] < 170 - 44) {
			keyCounters[action]++;
		}
	}

	public final void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	public final void keyReleased(int keyCode) {

		byte action = keyToAction(keyCode);
		if (keyCounters[action] > 0) {
			// Negating the count keeps how long the key was held.
			keyCounters[action] *= -1;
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
		case KEY_POUND:
		case KEY_STAR:
		case KEY_NUM0:
			return 0;
		case KEY_NUM1:
			return 2;
		case KEY_NUM2:
			return 6;
		case KEY_NUM3:
			return 3;
		case KEY_NUM4:
			return 5;
		case KEY_NUM5:
			return 1;
		case KEY_NUM6:
			return 4;
		case KEY_NUM7:
			return 3;
		case KEY_NUM8:
			return 7;
		case KEY_NUM9:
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
		// action 0. All results stay within the 10 entries of keyCounters.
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
			inputBuffer[index] = 0;
			keyCounters[index] = 0;
		}
	}

	public static final void loadFonts() {

		charMaps = new short[2][];
		fontMetrics = new short[2][4];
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
					fontMetrics[section][idx] =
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

			fontPlayer.highlight = 1;

			// Ids 44 to 48 built here are the image entries that loadStage(2) carries over into the new
			// bank.
			renderLabel("+2 s", 44);
			renderLabel("+3 s", 45);
			renderLabel("+4 s", 46);
			renderLabel("+5 s", 47);
			renderLabel(new String(texts[24]), 48);

			fontPlayer.highlight = 0;

			// These buffers back addSlot and hold 6 entries each.
			positions = new int[6][2];
			slotOffset = new byte[6][2];
			slotKinds = new byte[6];
			delays = new byte[6];

			images[0][1] = null;
			images[40][0] = null;
			images[41][0] = null;
			images[42][0] = null;
			images[43][0] = null;

			for (int idx = 0; idx < 1; idx = idx + 1) {
				images[26][idx] = null;
			}

			if (animationSets[26] != null) {
				animationSets[26].release();
			}
			cursor.data = null;
			cursor.images = null;
			break;

		case 1:
			oldLayers = layers;
			loadLevel();
			break;

		case 2:

			if (spriteLists == null) {
				spriteLists = new Sprite[14];
			}
			if (shots == null) {
				shots = new Sprite[10];
			}
			// The pools are reused across stages. Each sprite is reset to inactive and registered
			// with its list.
			for (int idx = 0; idx < 10; idx = idx + 1) {
				if (shots[idx] == null) {
					shots[idx] = new Sprite(5);
				}
				shots[idx].active = false;

				pushSprite(12, shots[idx]);
			}

			if (enemies == null) {
				enemies = new Sprite[18];
			}
			for (int idx = 0; idx < 18; idx = idx + 1) {
				if (enemies[idx] == null) {
					enemies[idx] = new Sprite(7);
				}
				enemies[idx].active = false;

				pushSprite(7, enemies[idx]);
			}

			if (bullets == null) {
				bullets = new Sprite[12];
			}
			for (int idx = 0; idx < 12; idx = idx + 1) {
				if (bullets[idx] == null) {
					bullets[idx] = new Sprite(5);
				}
				bullets[idx].active = false;

				pushSprite(8, bullets[idx]);
			}

			if (itemSprites == null) {
				itemSprites = new Sprite[40];
			}
			for (int idx = 0; idx < 40; idx = idx + 1) {
				if (itemSprites[idx] == null) {
					itemSprites[idx] = new Sprite(5);
				}
				itemSprites[idx].active = false;

				pushSprite(9, itemSprites[idx]);
			}

			if (bulletSprites == null) {
				bulletSprites = new Sprite[16];
			}
			for (int idx = 0; idx < 16; idx = idx + 1) {
				if (bulletSprites[idx] == null) {
					bulletSprites[idx] = new Sprite(2);
				}
				bulletSprites[idx].active = false;

				pushSprite(10, bulletSprites[idx]);
			}

			if (barriers == null) {
				barriers = new Sprite[6];
			}
			for (int idx = 0; idx < 6; idx = idx + 1) {
				if (barriers[idx] == null) {
					barriers[idx] = new Sprite(2);
				}
				barriers[idx].active = false;

				pushSprite(11, barriers[idx]);
			}

			if (bosses == null) {
				bosses = new Sprite[10];
			}
			for (int idx = 0; idx < 10; idx = idx + 1) {
				if (bosses[idx] == null) {
					bosses[idx] = new Sprite(15);
				}
				bosses[idx].active = false;

				pushSprite(13, bosses[idx]);
			}

			int length = layers.length;

			// The previous banks are kept in the old* fields before new ones are allocated. Only
			// the entries copied below survive into the new bank.
			oldTilesets = tileImages;
			tileImages = new Image[length];
			oldLayerBuffers = layerBuffers;
			layerBuffers = new Image[length];
			oldTileMaps = tileMaps;
			tileMaps = new byte[length][];

			oldImages = images;
			images = new Image[49][];
			images[0] = oldImages[0];
			images[29] = oldImages[29];
			images[41] = oldImages[41];

			for (int idx = 44; idx < 49; idx++) {
				images[idx] = oldImages[idx];
			}

			oldAnimations = animationSets;
			animationSets = new Animation[39];
			animationSets[0] = oldAnimations[0];
			animationSets[29] = oldAnimations[29];

			oldScriptTables = scriptTables;
			scriptTables = new short[76][][];
			oldScriptBodies = scriptBodies;
			scriptBodies = new byte[76][];

			groupIds = new short[6];
			groupCounts = new byte[6];
			groupLeaders = new Sprite[6];
			break;

		case 3:
			loadTable();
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

	public static final void loadLevelEntry(int number) {

		// Each frameTable entry is two bytes: the low 5 bits of the first give the resource type,
		// its top 3 bits give entryParam, and the second byte gives the id. For example, 0x43 gives
		// type 3 with entryParam 2.
		entryType = levelEntries[number * 2] & 0x1f;
		entryId = levelEntries[number * 2 + 1];
		entryParam = (levelEntries[number * 2] & 0xe0) >> 5 & 0x1f;

		switch (entryType) {
		// 瓦片纹理！
		case 0:
			// Type 0 does not advance recordIndex, so the type 1 entry that follows shares this
			// slot.
			tilesetIds[recordIndex] = entryId;
			if (tileImages[recordIndex] != null) {
				break;
			}
			tileImages[recordIndex] =
					getPakImage("/TILESET.pak", entryId, 0, 0);
			break;

		// 地图
		case 1:
			tileMapIds[recordIndex] = entryId;

			if (entryId != -1) {
				if (tileMaps[recordIndex] != null) {
					recordIndex++;
					break;
				}
				openTileMap("/TILEMAP.pak", recordIndex, entryId);
				// The band image is 14 cells of 10 pixels wide and as tall as the map's row count.
				layerBuffers[recordIndex] =
						Image
								.createImage(14 * 10,
										layers[recordIndex][3] * 10);
			} else {
				// A map id of -1 takes its size from the tileset image in the same slot, 10 pixels
				// per cell. The type 0 entry for this slot must therefore come first, because type
				// 0 never advances recordIndex.
				layers[recordIndex][2] =
						tileImages[recordIndex].getWidth() / 10;
				layers[recordIndex][3] =
						tileImages[recordIndex].getHeight() / 10;
				tileMaps[recordIndex] = null;
				layerBuffers[recordIndex] = null;
			}
			recordIndex++;
			break;

		// ANIM : 单位动态
		case 2:
			// Types 2, 3 and 4 skip ids that are already loaded, including entries carried over by
			// loadStage(2).
			if (animationSets[entryId] != null) {
				break;
			}

			animationSets[entryId] = new Animation();
			openStreamed("/ANIM.pak");
			animationSets[entryId].init(entryId);
			break;

		// SPRITE
		case 3:
			if (images[entryId][0] != null) {
				break;
			}
			openStreamed("/SPRITE.pak");
			if (entryId == 2 || entryId == 3 || entryId == 25) {
				// Ids 2, 3 and 25 pick their frame from chapterFrames by chapter. Frame 0 is used once
				// the index runs past the table.
				if (chapterGroup(chapter) < chapterFrames.length) {
					images[entryId][0] =
							getPakImageEx("/SPRITE.pak", entryId,
									chapterFrames[chapterGroup(chapter)], 2,
									entryParam);
				} else {
					images[entryId][0] =
							getPakImageEx("/SPRITE.pak", entryId, 0, 2,
									entryParam);
				}
			} else {
				getPakImageEx("/SPRITE.pak", entryId, 0, 1, entryParam);
			}
			break;

		case 4:
			if (scriptTables[entryId] != null)
				break;
			openStreamed("/SCRIPT.pak");

			loadScript(entryId);

			break;
		}
	}

	static {
		layersFrozen = false;
		cursor = new InputHandler(null);
		segments = null;
		popupId = -1;
		chapterFrames = new byte[] {0, 1, 2, 3, 4};
	}
	
	// Restores level resources from the cached tables, driven by the
	// (type, id) pairs of the current level.
	public static final void restoreLevelEntries() {
		for (int entry = 0; entry < levelEntries.length / 2; ++entry) {
			int type = levelEntries[entry * 2] & 0x1F;
			// id is a signed byte, so values above 127 arrive negative.
			byte id = levelEntries[entry * 2 + 1];
			debugStage = 3000 + 100 * type;
			switch (type) {
			case 0:
				if (oldTilesets == null) {
					break;
				}
				for (int n = 0; n < tilesetIds.length; ++n) {
					if (id == tilesetIds[n]) {
						// Actor entries do not advance recordIndex, so an actor lands in the slot
						// of the next type-1 entry.
						tileImages[recordIndex] = oldTilesets[n];
					}
				}
				break;
			case 1:
				if (oldTileMaps == null) {
					// Every type-1 entry advances recordIndex, even when nothing is restored or id
					// is -1, so slot numbers stay tied to entry order.
					++recordIndex;
					break;
				}
				if (id != -1) {
					for (int n = 0; n < tileMapIds.length; ++n) {
						if (id == tileMapIds[n]) {
							tileMaps[recordIndex] = oldTileMaps[n];
							layerBuffers[recordIndex] = oldLayerBuffers[n];
							layers[recordIndex][2] = oldLayers[n][2];
							layers[recordIndex][3] = oldLayers[n][3];
						}
					}
				}
				++recordIndex;
				break;
			case 2:
				if (oldAnimations == null) {
					break;
				}
				animationSets[id] = oldAnimations[id];
				break;
			case 3:
				if (oldImages == null) {
					break;
				}
				if (id == 2 || id == 3 || id == 25) {
					byte group;
					// A chapter group outside chapterFrames counts as group 0, and chapter 0 is compared
					// against group 0.
					if (chapterGroup(chapter) < chapterFrames.length) {
						group = chapterFrames[chapterGroup(chapter)];
					}
					else {
						group = 0;
					}
					byte previousGroup;
					if (chapter - 1 >= 0 && chapterGroup(chapter - 1) < chapterFrames.length) {
						previousGroup = chapterFrames[chapterGroup(chapter - 1)];
					}
					else {
						previousGroup = 0;
					}
					// The chapter group changed, so the cached images of this sprite are dropped.
					if (group != previousGroup) {
						if (id == 2) {
							if (player != null && player.anim != null) {
								player.anim.images = null;
							}
						}
						else if (id == 3) {
							if (companionSprite != null && companionSprite.anim != null) {
								companionSprite.anim.images = null;
							}
						}
						else if (enemySprite != null && enemySprite.anim != null) {
							enemySprite.anim.images = null;
						}
						// The slot stays null and the break skips the restore below, so no cached
						// tiles are put back for ids 2, 3 or 25 when the group changes.
						images[id] = null;
						break;
					}
				}
				images[id] = oldImages[id];
				break;
			case 4:
				if (oldScriptTables == null) {
					break;
				}
				scriptTables[id] = oldScriptTables[id];
				scriptBodies[id] = oldScriptBodies[id];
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
			String path,
			int index,
			int frame,
			int mode) {
		return getPakImageEx(path,index,frame,mode,0);
	}
	
	/**
	 * Renders text into a 28x10 scratch image (45 wide when slot is 48). The result is stored
	 * in images[slot][0], cropped at the last non-black column.
	 */
	public static final void renderLabel(
			String text,
			int slot) {
		int width = 28;
		int textWidth = 0;
		if (slot == 48) {
			width = 45;
		}
		Image image = Image.createImage(width,10);
		Graphics savedGraphics = canvasGraphics;
		// canvasGraphics is pointed at the scratch image for the drawString call and restored at
		// the end.
		canvasGraphics = image.getGraphics();
		canvasGraphics.setColor(0);
		canvasGraphics.fillRect(0,0,width,10);
		int[] rgbData = new int[width * 10];
		drawString(text,0,0,-2,20);
		image.getRGB(rgbData,0,width,0,0,width,10);
		for (int x = width; x > 0; --x) {
			for (int y = 0; y < 10; ++y) {
				if ((rgbData[x + width * y] & 0xFFFFFF) != 0) {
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
				if ((rgbData[x + width * y] & 0xFFFFFF) == 0) {
					rgb[x + textWidth * y] = (rgbData[x + width * y] & 0xFFFFFF);
				}else{
					rgb[x + textWidth * y] = (rgbData[x + width * y] | 0xFF000000);
				}
			}
		}
		images[slot][0] = null;
		images[slot][0] = Image.createRGBImage(rgb,textWidth,10,true);
		canvasGraphics = savedGraphics;
	}
	
	/**
	 * Builds one image from a pak record laid out as three little-endian 16-bit lengths (header,
	 * tail, frame), the header bytes, the tail bytes, a 16-bit frame count, then the frames. The
	 * buffer is assembled as header, chosen frame, tail, so each frame decodes as a complete
	 * image.
	 */
	public static final Image getPakImageEx(
			String path,
			int index,
			int frame,
			int mode,
			int numFrames) {
		Image image;
		try {
			openResource(path);
			if (bufferPos == -1) {
				seekResource(index);
			}else{
				advanceStream(index);
			}
			int headerLength = (resourceStream.read() & 0xFF) + ((resourceStream.read() & 0xFF) << 8);
			int tailLength = (resourceStream.read() & 0xFF) + ((resourceStream.read() & 0xFF) << 8);
			int frameLength = (resourceStream.read() & 0xFF) + ((resourceStream.read() & 0xFF) << 8);
			byte[] data = new byte[headerLength + frameLength + tailLength];
			if (resourceStream.read(data,0,headerLength) != headerLength) {
				return null;
			}
			// The tail goes to the end of the buffer now, leaving the middle free for the frame
			// read below.
			if (resourceStream.read(data,headerLength + frameLength,tailLength) != tailLength) {
				return null;
			}
			int frameTotal = (resourceStream.read() & 0xFF) + ((resourceStream.read() & 0xFF) << 8);
			if (bufferPos != -1) {
				// With bufferPos in use, the stream stays open and bufferPos tracks the bytes consumed
				// up to the frame. For example, header 100, tail 20, frame length 50 and frame 2 add 100+20+150+8
				// = 278.
				bufferPos += headerLength + tailLength + frameLength * (frame + 1) + 8;
			}
			// A frame equal to frameTotal is not rejected here; only a larger one returns null.
			if (frameTotal < frame) {
				return null;
			}
			if (frame != 0) {
				resourceStream.skip(frameLength * frame);
			}
			if (resourceStream.read(data,headerLength,frameLength) != frameLength) {
				return null;
			}
			image = Image.createImage(data,0,headerLength + frameLength + tailLength);
			// Bit 0 alone stores the image in slot 0 of the tile row. Bits 0 and 1 together store
			// it in slot frame. Without bit 0, nothing is stored.
			if ((mode & 0x1) != 0 && (mode & 0x2) == 0) {
				for (int j = 0;j<1;j++)
					images[index][j] = image;
			}
			else if ((mode & 0x1) != 0 && (mode & 0x2) != 0) images[index][frame] = image;
		}catch (Exception exception) {
			return null;
		}
		// The stream is closed only when bufferPos is -1; in streamed mode, later reads continue from
		// where this one stopped.
		if (bufferPos == -1) {
			try {
				if (resourceStream != null) {
					resourceStream.close();
				}
				resourceStream = null;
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
	public static final void loadLevel() {
		short speed = 0;
		short offset = 0;
		short segmentCount = 0;
		short kind = 0;
		openResource("/LEVEL.pak");
		seekResource(chapter);
		try {
			// This is a single byte, so there are at most 255 (type, id) pairs.
			short entryCount = (short)(resourceStream.read());
			levelEntries = new byte[entryCount * 2];
			new DataInputStream(resourceStream).readFully(levelEntries);
			short layerTotal = (short)(resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8);
			layerCount = layerTotal;
			layers = new int[layerTotal][];
			int index;
			for (index = 0; index < layerTotal; ++index){
				layers[index] = new int[11];
			}
			mainLayer = (short)(resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8);
			segments = new short[layerTotal][][];
			for (index = 0; index < layerTotal; ++index) {
				speed = (short)(resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8);
				offset = (short)(resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8);
				// The player's key value goes to field 7 and every other actor's to field 8; the
				// unused field is zeroed.
				if (index == mainLayer) {
					layers[index][7] = speed;
					layers[index][8] = 0;
				}else{
					layers[index][8] = speed;
					layers[index][7] = 0;
				}
				// Scaled by 10, so a stored 12 becomes 120.
				layers[index][9] = offset * 10;
				segmentCount = (short)(resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8);
				segments[index] = new short[segmentCount][];
				for (int frame = 0; frame < segmentCount; ++frame) {
					segments[index][frame] = new short[3];
					for (byte field = 0; field < 3; ++field) {
						segments[index][frame][field] = (short)(resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8);
					}
				}
			}
			// Runs after the actor loop because it reads the player's field 7, which is set there.
			setScrollSpeed(layers[mainLayer][7]);
			short typeCount = (short)(resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8);
			typeData = new short[typeCount][];
			for (index = 0; index < typeCount; ++index) {
				typeData[index] = new short[8];
				for (byte field = 0; field < 8; ++field) {
					typeData[index][field] = (short)(resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8);
				}
			}
			short itemCount = (short)(resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8);
			itemDefs = new short[itemCount][];
			for (index = 0; index < itemCount; ++index) {
				itemDefs[index] = new short[4];
				for (byte field = 0; field < 4; ++field) {
					itemDefs[index][field] = (short)(resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8);
				}
			}
			short commandCount = (short)(resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8);
			commands = new short[commandCount][];
			for (int i = 0; i < commandCount; ++i) {
				kind = (short)(resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8);
				// Each kind has a fixed number of 16-bit fields after the kind. An unknown kind
				// reads nothing and leaves its row null.
				switch (kind) {
				case 2:
					byte field = 0;
					commands[i] = new short[13];
					commands[i][0] = kind;
					for (field = 1; field <= 12; ++field) {
						commands[i][field] = (short)(resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8);
					}
					break;
				case 3:
					field = 0;
					commands[i] = new short[14];
					commands[i][0] = kind;
					for (field = 1; field <= 13; ++field) {
						commands[i][field] = (short)(resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8);
					}
					break;
				case 4:
					field = 0;
					commands[i] = new short[5];
					commands[i][0] = kind;
					for (field = 1; field <= 4; ++field) {
						commands[i][field] = (short)(resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8);
					}
					break;
				case 5:
					field = 0;
					commands[i] = new short[3];
					commands[i][0] = kind;
					for (field = 1; field <= 2; ++field) {
						commands[i][field] = (short)(resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8);
					}
					break;
				case 6:
					field = 0;
					commands[i] = new short[6];
					commands[i][0] = kind;
					for (field = 1; field <= 5; ++field) {
						commands[i][field] = (short)(resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8);
					}
					break;
				case 7:
					field = 0;
					commands[i] = new short[9];
					commands[i][0] = kind;
					for (field = 1; field <= 8; ++field) {
						commands[i][field] = (short)(resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8);
					}
					break;
				case 8:
				case 9:
					commands[i] = new short[2];
					commands[i][0] = kind;
					commands[i][1] = (short)(resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8);
					break;
				case 0:
					field = 0;
					commands[i] = new short[9];
					commands[i][0] = kind;
					for (field = 1; field <= 8; ++field) {
						commands[i][field] = (short)(resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8);
					}
				default:
				}
			}
		}catch (Exception exception) {
		}
	}
	
	public static final void openTileMap(
			String path,
			int layer,
			int id) {
		try {
			openResource(path);
		}catch (Exception exception) {
		}
		loadTileMap(layer,id);
	}
	
	/**
	 * Reads a map record from the already open stream. It expects three bytes of 10, two ignored
	 * bytes and a 16 before width and height. Any mismatch returns with the actor's map and size
	 * unchanged.
	 */
	public static final void loadTileMap(
			int layer,
			int id) {
		int marker = 0;
		int width = 0;
		int height = 0;
		seekResource(id);
		try {
			if (resourceStream.read() != 10) {
				return;
			}
			if (resourceStream.read() != 10) {
				return;
			}
			if (resourceStream.read() != 10) {
				return;
			}
			resourceStream.read();
			resourceStream.read();
			marker = (byte)(resourceStream.read());
			if (marker != 16) {
				return;
			}
			width = (short)(resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8);
			height = (short)(resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8);
			layers[layer][2] = width;
			layers[layer][3] = height;
			tileMaps[layer] = new byte[width * height];
			new DataInputStream(resourceStream).readFully(tileMaps[layer]);
		}catch (Exception exception) {
		}
	}
	
	/**
	 * Reads SCRIPT.pak entry id: a count, four 16-bit fields per entry, then a body whose length
	 * is the sum of fields 1 to 3 across all entries.
	 */
	public static final void loadScript(
			int id) {
		byte[] body = null;
		openResource("/SCRIPT.pak");
		if (bufferPos == -1) {
			seekResource(id);
		}else{
			advanceStream(id);
		}
		try {
			short entryCount = (short)(resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8);
			int total = 0;
			short[][] entries = new short[entryCount][];
			for (int index = 0; index < entryCount; ++index) {
				entries[index] = new short[4];
				entries[index][0] = (short)(resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8);
				entries[index][1] = (short)(resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8);
				entries[index][2] = (short)(resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8);
				entries[index][3] = (short)(resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8);
				total += entries[index][1] + entries[index][2];
				total += entries[index][3];
			}
			body = new byte[total];
			new DataInputStream(resourceStream).readFully(body);
			if (bufferPos != -1) {
				// For example, two entries (a, 10, 4, 6) and (b, 3, 0, 1) give a total of 24 and
				// advance bufferPos by 2+16+24 = 42.
				bufferPos += 2 + entryCount * 8 + total;
			}
			scriptBodies[id] = body;
			scriptTables[id] = entries;
		}catch (Exception exception) {
		}
		if (bufferPos == -1) {
			debugStage = 205;
			try {
				if (resourceStream != null) {
					resourceStream.close();
				}
				resourceStream = null;
			}catch (Exception exception) {
			}
		}
	}
	
	/**
	 * Rows are length-prefixed. On a read error, the rows read so far are returned and the rest
	 * stay null. The stream is always closed.
	 */
	public static final byte[][] readTableEx(
			int id) {
		byte[][] rows = null;
		openResource("/TEXT.pak");
		seekResource(id);
		try {
			short rowCount = (short)(resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8);
			rows = new byte[rowCount][];
			for (int index = 0; index < rowCount; ++index) {
				short rowLength = (short)(resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8);
				byte[] row = new byte[rowLength];
				new DataInputStream(resourceStream).readFully(row);
				rows[index] = row;
			}
		}catch (Exception exception) {
		}
		try {
			if (resourceStream != null) {
				resourceStream.close();
			}
			resourceStream = null;
		}catch (Exception exception) {
		}
		return rows;
	}
	
	/**
	 * Entries 0, 1 and 2 of MATH.pak each hold 257 little-endian 32-bit values.
	 */
	public static final void loadTable() {
		try {
			openResource("/MATH.pak");
			seekResource(0);
			sin = new int[257];
			for (int index = 0; index < 257; ++index) {
				sin[index] = (resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8) | ((resourceStream.read() & 0xFF) << 16 | (resourceStream.read() & 0xFF) << 24);
			}
			debugStage = 206;
			try {
				if (resourceStream != null) {
					resourceStream.close();
				}
				resourceStream = null;
			}catch (Exception exception) {
			}
			sin[128] = -256;
			seekResource(1);
			cos = new int[257];
			for (int index = 0; index < 257; ++index) {
				cos[index] = (resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8) | ((resourceStream.read() & 0xFF) << 16 | (resourceStream.read() & 0xFF) << 24);
			}
			debugStage = 207;
			try {
				if (resourceStream != null) {
					resourceStream.close();
				}
				resourceStream = null;
			}catch (Exception exception) {
			}
			seekResource(2);
			tan = new int[257];
			for (int index = 0; index < 257; ++index) {
				tan[index] = (resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8) | ((resourceStream.read() & 0xFF) << 16 | (resourceStream.read() & 0xFF) << 24);
			}
			debugStage = 208;
			try {
				if (resourceStream != null) {
					resourceStream.close();
				}
				resourceStream = null;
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
	public static final int arctan(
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
				return arctan(0,64,(y << 8) / x);
			}
			if (y == 0) {
				return 0;
			}
			// When |y|*256 is below x, arctan returns 0, and this yields 256 rather than 0.
			return 256 - arctan(0,64,(-y << 8) / x);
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
			return 128 - arctan(0,64,(-y << 8) / x);
		}
		if (y == 0) {
			return 128;
		}
		return arctan(128,192,(y << 8) / x);
	}


   // Reads the pak header: a 16-bit entry count followed by 32-bit little-endian offsets.
   public static final boolean openResource(String path) {
      // This is a reference comparison. Repeating the same string literal skips re-reading the
      // header, but an equal string built at run time reloads it.
      if (path == currentResource) {
         return true;
      } else {
         currentResource = path;
         // bufferPos is -1 only when no streamed pak is open. Any other value, including the initial
         // 0, goes through closeStream, which tolerates a null stream.
         if (bufferPos != -1) {
            closeStream();
         }

         try {
            resourceStream = currentResource.getClass().getResourceAsStream(path);
            resourceCount = resourceStream.read() & 255 | (resourceStream.read() & 255) << 8;
            // Header size in bytes is 2 for the count plus 4 per offset; with resourceCount = 3 this is
            // 14.
            headerSize = 2 + (resourceCount << 2);
            resourceOffsets = new int[resourceCount];
            resourceSizes = new int[resourceCount];

            int i;
            for(i = 0; i < resourceCount; ++i) {
               resourceOffsets[i] = resourceStream.read() & 255 | (resourceStream.read() & 255) << 8 | (resourceStream.read() & 255) << 16 | (resourceStream.read() & 255) << 24;
               if (i != 0) {
                  // Each entry's size is the gap to the next offset. The last entry has no
                  // following offset, so its slot keeps 0.
                  resourceSizes[i - 1] = resourceOffsets[i] - resourceOffsets[i - 1];
               }
            }

            resourceStream.close();
            resourceStream = null;
            return true;
         } catch (Exception ex) {
            return false;
         }
      }
   }

   /**
    * Reads one whole entry, allocating the buffer from the entry's size when none is given. The
    * stream is closed afterwards on every in-range path.
    */
   public static final byte[] readResource(int index, byte[] buffer) {
      if (index >= 0 && index < resourceCount) {
         seekResource(index);

         try {
            if (buffer == null) {
               buffer = new byte[resourceSizes[index]];
            }

            // Read failures are swallowed, and the buffer comes back holding whatever was read
            // into it.
            new DataInputStream(resourceStream).readFully(buffer);
         } catch (Exception ex) {
         }

         debugStage = 209;

         try {
            if (resourceStream != null) {
               resourceStream.close();
            }

            resourceStream = null;
         } catch (Exception ex) {
         }

         return buffer;
      } else {
         // An out-of-range index returns null without touching the stream.
         return null;
      }
   }

   // Reopens the current pak and skips forward to the start of the given entry.
   public static final void seekResource(int index) {
      if (index >= 0 && index < resourceCount) {
         int remaining = resourceOffsets[index] + headerSize;
         byte[] skipBuffer = new byte[1024];

         try {
            resourceStream = currentResource.getClass().getResourceAsStream(currentResource);

            // Skips by reading 1 KB chunks into a scratch array rather than allocating an array
            // the size of the offset.
            while(remaining > 1024) {
               new DataInputStream(resourceStream).readFully(skipBuffer, 0, 1024);
               remaining -= 1024;
            }

            if (remaining > 0) {
               new DataInputStream(resourceStream).readFully(skipBuffer, 0, remaining);
            }
         } catch (Exception ex) {
         }
      }
   }

   // Opens a pak and keeps the stream open for sequential access; bufferPos tracks the stream position.
   public static final boolean openStreamed(String path) {
      // The same path with a stream already open is reused as is. bufferPos == -1 forces a reopen
      // even for the same path.
      if (path != currentResource || bufferPos == -1) {
         if (bufferPos == -1) {
            // This is the skip scratch buffer; it is only allocated here when no streamed pak was
            // open.
            fileBuffer = new byte[1024];
         }

         debugStage = 210;

         try {
            if (resourceStream != null) {
               resourceStream.close();
            }

            resourceStream = null;
         } catch (Exception ex) {
         }

         // Marks the stream as closed before reopening, so a failure below leaves bufferPos at -1.
         bufferPos = -1;
         currentResource = path;

         try {
            resourceStream = currentResource.getClass().getResourceAsStream(path);
            resourceCount = resourceStream.read() & 255 | (resourceStream.read() & 255) << 8;
            headerSize = 2 + (resourceCount << 2);
            resourceOffsets = new int[resourceCount];
            resourceSizes = new int[resourceCount];

            int i;
            for(i = 0; i < resourceCount; ++i) {
               resourceOffsets[i] = resourceStream.read() & 255 | (resourceStream.read() & 255) << 8 | (resourceStream.read() & 255) << 16 | (resourceStream.read() & 255) << 24;
               if (i != 0) {
                  resourceSizes[i - 1] = resourceOffsets[i] - resourceOffsets[i - 1];
               }
            }

            // bufferPos now equals the bytes consumed so far, which is the position of entry 0.
            bufferPos = headerSize;
            return true;
         } catch (Exception ex) {
            return false;
         }
      } else {
         return true;
      }
   }

   // Moves the open stream to the given entry, reopening it when the entry lies behind the current position.
   public static final void advanceStream(int index) {
      if (index >= 0 && index < resourceCount) {
         // Entry offsets count from the end of the header, so the header size is added to get a
         // stream position. With 3 entries the header is 14 bytes, so offset 200 becomes byte 214.
         int remaining = resourceOffsets[index] + headerSize;

         try {
            // The stream can only move forward. A target behind the current position closes and
            // reopens the pak and skips from byte 0, and bufferPos then holds the absolute target.
            if (remaining >= bufferPos) {
               remaining -= bufferPos;
               bufferPos += remaining;

               while(remaining > 1024) {
                  new DataInputStream(resourceStream).readFully(fileBuffer, 0, 1024);
                  remaining -= 1024;
               }

               if (remaining > 0) {
                  new DataInputStream(resourceStream).readFully(fileBuffer, 0, remaining);
               }
            } else {
               debugStage = 211;

               try {
                  if (resourceStream != null) {
                     resourceStream.close();
                  }

                  resourceStream = null;
               } catch (Exception ex) {
               }

               bufferPos = -1;
               resourceStream = currentResource.getClass().getResourceAsStream(currentResource);
               bufferPos = remaining;

               while(remaining > 1024) {
                  new DataInputStream(resourceStream).readFully(fileBuffer, 0, 1024);
                  remaining -= 1024;
               }

               if (remaining > 0) {
                  new DataInputStream(resourceStream).readFully(fileBuffer, 0, remaining);
               }
            }
         } catch (Exception ex) {
         }
      }
   }

   public static final void closeStream() {
      debugStage = 212;

      try {
         if (resourceStream != null) {
            resourceStream.close();
         }

         resourceStream = null;
      } catch (Exception ex) {
      }

      // -1 tells openResource and openStreamed that no streamed pak is open, and the skip buffer
      // is released with it.
      bufferPos = -1;
      fileBuffer = null;
      debugStage = 213;
   }

   public static final int chapterGroup(int value) {
      // Counts sixes, rounding to the nearest with ties going down: 8 gives 1, 9 gives 1, 10 gives
      // 2.
      return (value + 2) / 6;
   }

   public static final void initLightning() {
      short delay = 0;
      short xSeed = 65;

      for(short i = 0; i < barValues.length; ++i) {
         barValues[i][1] = (byte)randomInRange(50, 100);
         barValues[i][0] = (byte)randomInRange(0, 100);
      }

      for(short i = 0; i < particles.length; ++i) {
         // Start delays accumulate, so particles appear one after another in index order.
         particles[i][0] = delay;
         delay = (short)(delay + randomInRange(0, 7));
         particles[i][1] = (short)randomInRange(10, 25);
         // Start x lies in 25..128, and autoPlay shifts every particle 32 pixels left.
         particles[i][2] = (short)(xSeed % 104 + 26 - 1);
         if (autoPlay) {
            particles[i][2] = (short)(particles[i][2] - 32);
         }

         xSeed = (short)(xSeed + randomInRange(50, 75));
      }
   }

   /**
    * Counts each particle's delay down to 0, then its life.
    */
   public static final void tickParticles() {
      for(int i = 0; i < particles.length; ++i) {
         if (particles[i][0] <= 0) {
            // Life keeps decreasing below zero; drawLightning only draws while it is 0 or more.
            --particles[i][1];
         } else {
            --particles[i][0];
         }
      }
   }

   /**
    * Draws each live particle as a chain of 8 slanted segments whose lengths follow the bar
    * weights.
    */
   public static final void drawLightning() {
      int total = 0;

      int index;
      for(index = 0; index < barValues.length; ++index) {
         // The divisions below need total to be nonzero. Each segment's length is its weight's
         // share of height.
         total += barValues[index][1];
      }

      for(index = 0; index < particles.length; ++index) {
         if (particles[index][0] <= 0 && particles[index][1] >= 0) {
            int x = particles[index][2];
            int y = 9;
            int height;
            int thickness;
            int amplitude;
            // Every fifth particle is tall and thick. Indices 1 and 2 mod 5 are medium and start
            // 10 pixels lower; 3 and 4 are short and start 20 lower.
            if (index % 5 == 0) {
               height = 99;
               thickness = 3;
               amplitude = 3;
            } else if (index % 5 != 1 && index % 5 != 2) {
               height = 49;
               y += 20;
               thickness = 1;
               amplitude = 1;
            } else {
               height = 79;
               y += 10;
               thickness = 2;
               amplitude = 2;
            }

            // At life 0 the particle is drawn once more in grey and pushed to -1, so it is not
            // drawn again.
            if (particles[index][1] == 0) {
               --particles[index][1];
               canvasGraphics.setColor(10066329);
               thickness = 1;
            } else {
               switch(particles[index][1]) {
               case 0:
                  canvasGraphics.setColor(10061977);
                  break;
               case 1:
                  canvasGraphics.setColor(10066329);
                  if (thickness > 1) {
                     --thickness;
                  }
                  break;
               case 2:
                  canvasGraphics.setColor(16777215);
                  break;
               case 3:
               case 4:
               case 5:
                  canvasGraphics.setColor(16777215);
                  break;
               case 6:
               case 7:
               case 8:
                  canvasGraphics.setColor(12298941);
                  if (thickness > 1) {
                     --thickness;
                  }
                  break;
               case 9:
                  canvasGraphics.setColor(16777215);
                  break;
               case 10:
               case 11:
               case 12:
               case 13:
                  canvasGraphics.setColor(16777215);
                  break;
               case 14:
               case 15:
               case 16:
                  canvasGraphics.setColor(11184810);
                  if (thickness > 1) {
                     --thickness;
                  }
                  break;
               case 17:
               case 18:
               case 19:
               case 20:
                  canvasGraphics.setColor(16777215);
                  break;
               case 21:
               case 22:
               case 23:
                  canvasGraphics.setColor(16777215);
                  break;
               case 24:
                  canvasGraphics.setColor(13421789);
                  if (thickness > 1) {
                     --thickness;
                  }
                  break;
               default:
                  canvasGraphics.setColor(16777215);
               }
            }

            // Truncating scale by 10/14: 3 becomes 2, 2 becomes 1, and 1 becomes 0, so thickness-1
            // particles draw no lines.
            thickness = thickness * 10 / 14;

            int segment;
            int lineX;
            for(segment = 0; segment < barValues.length; ++segment) {
               for(lineX = 0; lineX < thickness; ++lineX) {
                  if (segment == 0) {
                     canvasGraphics.drawLine(x + lineX, y, x + lineX + segmentSwing(segment, index, amplitude) * 10 * 2 / 100, y + height * barValues[segment][1] / total);
                  } else {
                     canvasGraphics.drawLine(x + lineX + segmentSwing(segment - 1, index, amplitude) * 10 * 2 / 100 * 3 / 4, y, x + lineX + segmentSwing(segment, index, amplitude) * 10 * 2 / 100, y + height * barValues[segment][1] / total);
                  }
               }

               y += height * barValues[segment][1] / total;
               x += segmentSwing(segment, index, amplitude) * 10 * 2 / 100 / 4;
            }

            // The loop leaves segment one past the end; step back to the last bar.
            --segment;

            lineX = x + segmentSwing(segment, index, amplitude) * 10 * 2 / 100 * 3 / 4;
            canvasGraphics.setColor(14540287);

            for(int row = -1; thickness > 2 && row < 2; ++row) {
               canvasGraphics.drawLine(lineX - 5 * thickness + row * row * 3, y + row * 2, lineX + 5 * thickness - row * row * 3, y + row * 2);
            }

            // While the player's stat 7 is set and autoPlay is off, particles drift left by their
            // thickness each frame.
            if (layers[mainLayer][7] != 0 && !autoPlay) {
               particles[index][2] -= thickness;
            }
         }
      }

   }

   public static final int segmentSwing(int bar, int index, int amplitude) {
      byte limit = 50;

      int phase;
      // Subtracts 100 until the value is at most 50, so a nonnegative start ends in -49..50. Value
      // 37 with index 0 gives 3 + 70 = 73, then -27.
      for(phase = barValues[bar][0] / (index + 10) + barValues[bar][0] % (index + 10) * (index + 10); phase > limit; phase -= 100) {
      }

      // Phase -27 with weight 80 and amplitude 3 gives -21, truncating toward zero.
      return phase * barValues[bar][1] * amplitude / 300;
   }

   public static final void playMusic(int track) {
      if (track >= 0 && track < 15) {
         screenVisible = true;
         openResource("/BGM.pak");
         // The arrays are allocated once and reused across tracks.
         if (musicPlayers == null) {
            musicPlayers = new Player[15];
            if (playerStreams == null) {
               playerStreams = new ByteArrayInputStream[15];
            }
         }

         // The whole MIDI entry is read into memory and kept in playerStreams while the player
         // uses it. The player is realized but not started.
         byte[] data = readResource(track, null);

         try {
            playerStreams[track] = new ByteArrayInputStream(data);
            musicPlayers[track] = Manager.createPlayer(playerStreams[track], "audio/midi");
            musicPlayers[track].realize();
         } catch (Exception ex) {
         }

      }
   }

   public static final void stopPlayers() {
      try {
         if (musicPlayers != null) {
            for(int i = 0; i < 15; ++i) {
               if (musicPlayers[i] != null) {
                  // Stopping first moves a started player to PREFETCHED, so the second check deallocates
                  // it too.
                  if (musicPlayers[i].getState() == Player.STARTED) {
                     musicPlayers[i].stop();
                  }

                  if (musicPlayers[i].getState() == Player.PREFETCHED) {
                     musicPlayers[i].deallocate();
                  }
               }
            }
         }
      } catch (Exception ex) {
      }

   }

   public static final void closePlayers() {
      try {
         if (musicPlayers != null) {
            for(int i = 0; i < 15; ++i) {
               // Started players are left open. Every other player is closed and its slot cleared
               // so playMusic can recreate it.
               if (musicPlayers[i] != null && musicPlayers[i].getState() != Player.STARTED) {
                  musicPlayers[i].close();
                  musicPlayers[i] = null;
               }
            }
         }
      } catch (Exception ex) {
      }

   }

   // Writes the value right-aligned into a space-padded digit buffer and draws it.
   public static final void drawNumber(int value, int font, int x, int y, int anchor) {
      for(int i = 0; i < digitBuffer.length; ++i) {
         // Zero and negative values leave only spaces; 305 becomes seven spaces followed by "305".
         if (value > 0) {
            digitBuffer[digitBuffer.length - (i + 1)] = (byte)(value % 10 + 48);
         } else {
            digitBuffer[digitBuffer.length - (i + 1)] = 32;
         }

         value /= 10;
      }

      drawText(digitBuffer, font, x, y, anchor);
   }

   // Word-wraps text starting at textPos into lines of at most maxWidth pixels;
   // nextTextPos receives the position where the next page starts.
   public static final byte[] fitText(byte[] text, int font, int maxWidth, int maxHeight) {
      short[] glyphs = charMaps[font];
      // Metrics hold glyph spacing at [0], line height at [1] and space width at [2].
      short[] metrics = fontMetrics[font];
      int wordWidth = 0;
      int lineCount = 0;
      int lineWidth = 0;
      int spaceWidth = 0;
      // Only fonts 0 and 1 switch the glyph animation; other fonts draw with the one set last.
      if (font == 0) {
         fontPlayer.data = animationSets[0];
      } else if (font == 1) {
         fontPlayer.data = animationSets[29];
      }

      fontPlayer.play(0);

      int maxLines;
      if (maxHeight == -1) {
         // -1 selects a 116-pixel height; maxLines is how many line heights fit.
         maxLines = 116 / metrics[1];
      } else {
         maxLines = maxHeight / metrics[1];
      }

      byte[] lineBuffer = new byte[256];
      // Room for the text plus one inserted break per maxWidth / (line height - 1) characters.
      byte[] output = new byte[text.length + text.length / (maxWidth / (metrics[1] - 1))];
      int outLength = 0;
      int lineLength = 0;
      int wordStart = 0;
      debugStage = 16101;
      nextTextPos = textPos;

      try {
         for(int pos = textPos; pos < text.length; ++pos) {
            int scan = pos;
            debugStage = 16200 + pos;
            if (pos < text.length && text[pos] == 32) {
               spaceWidth = 0;

               while(scan < text.length && text[scan] == 32) {
                  spaceWidth += metrics[2];
                  ++scan;
               }
            }

            if (scan < text.length && text[scan] != 32 && text[scan] != 10) {
               wordWidth = 0;
               wordStart = scan;

               while(scan < text.length && text[scan] != 32 && text[scan] != 10) {
                  if ((text[scan] & 255) < glyphs.length) {
                     fontPlayer.setFrame(glyphs[text[scan] & 255]);
                     wordWidth += fontPlayer.frameWidth + metrics[0];
                  }

                  ++scan;
               }
            }

            if (wordWidth + spaceWidth + lineWidth <= maxWidth) {
               lineWidth += wordWidth + spaceWidth;
               wordWidth = 0;
               spaceWidth = 0;
               int copyLength;
               if (scan < text.length) {
                  copyLength = scan - pos;
               } else {
                  copyLength = text.length - pos;
               }

               System.arraycopy(text, pos, lineBuffer, lineLength, copyLength);
               if (scan < text.length) {
                  pos = scan - 1;
               }

               lineLength += copyLength;
            }

            if (wordWidth + spaceWidth + lineWidth > maxWidth || scan == text.length || text[scan] == 10) {
               if (lineLength != 0) {
                  System.arraycopy(lineBuffer, 0, output, outLength, lineLength);
                  outLength += lineLength;
                  if (wordWidth + spaceWidth + lineWidth > maxWidth) {
                     // On overflow the scan restarts at the word that did not fit, so the spaces
                     // before it are dropped and the word opens the next line.
                     pos = wordStart - 1;
                  } else {
                     // On a newline or the end, pos lands on the break and the loop increment
                     // steps past it.
                     pos = scan;
                  }

                  wordWidth = 0;
                  spaceWidth = 0;
                  // nextTextPos advances by the source bytes consumed plus one per break, giving
                  // where the next page starts.
                  nextTextPos += lineLength;
                  lineLength = 0;
               } else {
                  pos = scan;
               }

               if (pos != text.length) {
                  output[outLength++] = 10;
                  ++nextTextPos;
               }

               lineWidth = 0;
               ++lineCount;
               if (lineCount == maxLines) {
                  break;
               }
            }
         }

         debugStage = 16500;
         lineBuffer = new byte[outLength];
         System.arraycopy(output, 0, lineBuffer, 0, outLength);
         // Once the whole text is consumed, the next page starts from the beginning again.
         if (nextTextPos >= text.length) {
            nextTextPos = 0;
         }
      } catch (Exception ex) {
         // Reports the last debugStage breadcrumb. The method then returns whatever lineBuffer
         // held.
         System.out.println("fittext error: " + debugStage + " String=" + new String(text) + " TextPos=" + textPos + " newTextPos=" + nextTextPos);
      }

      return lineBuffer;
   }

   public static final void drawString(String text, int font, int x, int y, int anchor) {
      drawText(text.getBytes(), font, x, y, anchor);
   }

   // Draws bitmap-font text; the anchor takes Graphics.RIGHT or HCENTER, and BOTTOM or VCENTER.
   public static final void drawText(byte[] text, int font, int x, int y, int anchor) {
      short[] glyphs = charMaps[font];
      short[] metrics = fontMetrics[font];
      int textHeight = metrics[1];
      int firstLineWidth = 0;
      int drawX = x;
      int drawY = y;
      if (font == 0) {
         fontPlayer.data = animationSets[0];
      } else if (font == 1) {
         fontPlayer.data = animationSets[29];
      }

      lastTextHeight = metrics[1];
      fontPlayer.play(0);
      debugStage = 1001;

      int pos;
      int code;
      for(pos = 0; pos < text.length; ++pos) {
         if ((code = text[pos] & 255) < glyphs.length) {
            if (code == 10) {
               // A trailing newline adds no line to the height used for vertical anchoring.
               if (pos < text.length - 1) {
                  textHeight += metrics[1];
               }

               lastTextHeight += metrics[1];
            } else if (textHeight == metrics[1]) {
               // A negative glyph index means no image, so the pen advances by the space width.
               if (glyphs[code] < 0) {
                  firstLineWidth += metrics[2];
               } else {
                  fontPlayer.setFrame(glyphs[code]);
                  firstLineWidth += fontPlayer.frameWidth + metrics[0];
               }
            }
         }
      }

      debugStage = 1002;
      if ((anchor & Graphics.RIGHT) != 0) {
         drawX = x - firstLineWidth - 1;
      } else if ((anchor & Graphics.HCENTER) != 0) {
         drawX = x - (firstLineWidth >> 1);
      }

      if ((anchor & Graphics.BOTTOM) != 0) {
         drawY = y - textHeight;
      } else if ((anchor & Graphics.VCENTER) != 0) {
         drawY = y - (textHeight >> 1);
      }

      debugStage = 1003;

      for(int index = 0; index < text.length; ++index) {
         debugStage = 1004 + 10 * index;
         code = text[index] & 255;
         // Codes beyond the glyph map are drawn as a space.
         if (code >= glyphs.length) {
            code = 32;
         }

         if (code == 10) {
            drawX = x;
            int nextWidth = 0;

            int nextCode;
            for(pos = index + 1; pos < text.length && (nextCode = text[pos] & 255) != 10; ++pos) {
               if (nextCode >= glyphs.length) {
                  nextCode = 32;
               }

               if (glyphs[nextCode] < 0) {
                  nextWidth += metrics[2];
               } else {
                  fontPlayer.setFrame(glyphs[nextCode]);
                  nextWidth += fontPlayer.frameWidth + metrics[0];
               }
            }

            // Each later line is re-aligned by its own width.
            if ((anchor & Graphics.RIGHT) != 0) {
               drawX -= nextWidth + 1;
            } else if ((anchor & Graphics.HCENTER) != 0) {
               drawX -= (nextWidth >> 1) + 1;
            }

            drawY += metrics[1];
         } else if (glyphs[code] >= 0) {
            debugStage = 1004 + 10 * index + 1;
            fontPlayer.setFrame(glyphs[code]);
            debugStage = 1004 + 10 * index + 2;
            fontPlayer.draw(drawX, drawY);
            debugStage = 1004 + 10 * index + 3;
            drawX += fontPlayer.frameWidth + metrics[0];
            debugStage = 1004 + 10 * index + 4;
         } else {
            drawX += metrics[2];
         }
      }

   }


    // Advances and draws one frame of the current screen state.
    public static final void paintFrame() {
        nowMs = System.currentTimeMillis();
        clockTicks++;
        if (nowMs - frameStamp > 1000L) {
            frameStamp = nowMs;
        }
        animating = !animating;
        // waitTicks is a frame countdown. While it is 0 or more it drops by one each frame,
        // so it ends at -1 and stays there. Values of -2 and below are never changed here, and
        // case 34 uses that to hold a waiting state.
        if (waitTicks >= 0) {
            waitTicks--;
        }
        // fontId is forced to 1 each frame. The text calls receive it as their second argument,
        // and it indexes fontMetrics for line spacing.
        fontId = 1;
        // The clip is reset every frame so a clip narrowed by the previous state does not carry
        // over.
        canvasGraphics.setClip(0, 0, 128, 116);
        // Each labelled block is left by a break to draw the screen that follows it.
        titleScreen: {
            mainMenu: {
                optionsMenu: {
                    helpScreen: {
                        switch (gameState) {
                            case 0:
                                canvasGraphics.setClip(0, 0, 128, 116);
                                canvasGraphics.setColor(0);
                                canvasGraphics.fillRect(0, 0, 128, 116);
                                if (images[39][0] == null) {
                                    GameScreen.getPakImage("/SPRITE.pak", 39, 0, 1);
                                }
                                canvasGraphics.drawImage(images[39][0], 64, 58, Graphics.HCENTER | Graphics.VCENTER);
                                gameState = 1;
                                loadStep = 0;
                                GameScreen.drawProgress(loadStep, 7, false);
                                return;
                            case 1:
                                canvasGraphics.setColor(0);
                                canvasGraphics.fillRect(0, 0, 128, 116);
                                canvasGraphics.drawImage(images[39][0], 64, 58, Graphics.HCENTER | Graphics.VCENTER);
                                GameScreen.drawProgress(loadStep, 7, false);
                                // One load step per frame, so the progress bar is redrawn between
                                // steps. Step 6 has no work, and step 7 ends loading.
                                switch (loadStep) {
                                    case 0: {
                                        animationSets = new Animation[39];
                                        animationSets[0] = new Animation();
                                        animationSets[0].init(0);
                                        animationSets[29] = new Animation();
                                        animationSets[29].init(29);
                                        break;
                                    }
                                    case 1: {
                                        GameScreen.getPakImage("/SPRITE.pak", 0, 0, 3);
                                        GameScreen.getPakImage("/SPRITE.pak", 0, 1, 3);
                                        GameScreen.getPakImage("/SPRITE.pak", 29, 0, 3);
                                        GameScreen.getPakImage("/SPRITE.pak", 29, 1, 3);
                                        GameScreen.loadFonts();
                                        break;
                                    }
                                    case 2:
                                        texts = GameScreen.readTableEx(0);
                                        break;
                                    case 3: {
                                        GameScreen.getPakImage("/SPRITE.pak", 40, 0, 1);
                                        break;
                                    }
                                    case 4: {
                                        GameScreen.getPakImage("/SPRITE.pak", 26, 0, 1);
                                        animationSets[26] = new Animation();
                                        animationSets[26].init(26);
                                        cursor.data = animationSets[26];
                                        cursor.play(0);
                                        break;
                                    }
                                    case 5: {
                                        GameScreen.getPakImage("/SPRITE.pak", 42, 0, 1);
                                        GameScreen.getPakImage("/SPRITE.pak", 43, 0, 1);
                                        GameScreen.getPakImage("/SPRITE.pak", 41, 0, 1);
                                        break;
                                    }
                                    case 7: {
                                        offsets[0] = 0;
                                        // offsets[2] is the width of background tile image 42, and
                                        // offsets[1] is the number of tiles that cover 128 pixels
                                        // plus one spare for scrolling. For example, a width of 32
                                        // gives 5.
                                        offsets[2] = (short) images[42][0].getWidth();
                                        offsets[1] = (short) (128 / offsets[2] + 1);
                                        GameScreen.loadState();
                                        waitTicks = 20;
                                        gameState = 2;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                loadStep++;
                                return;
                            case 2:
                                canvasGraphics.setColor(0);
                                canvasGraphics.fillRect(0, 0, 128, 116);
                                canvasGraphics.drawImage(images[39][0], 64 - images[39][0].getWidth() / 2,
                                        58 - images[39][0].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                                // The splash stays until the 20-frame countdown has run out or
                                // input 8 or 1 is pressed.
                                if (waitTicks >= 0 && inputBuffer[8] >= 0 && inputBuffer[1] >= 0) {
                                    return;
                                }
                                gameState = 3;
                                images[39][0] = null;
                                for (int i = 0; i < 15; i++) {
                                    GameScreen.playMusic(i);
                                }
                                menuIndex = 0;
                                return;
                            case 3: {
                                GameScreen.drawScrollBackground(false);
                                GameScreen.drawText(texts[35], 0, 64, 22, 17);
                                offsets[0]++;
                                // (offsets[0] & 4) is set for 4 frames out of every 8, so the
                                // selected entry blinks. fontPlayer.highlight applies only to the draw
                                // calls made before it is reset.
                                if (menuIndex == 0 && (offsets[0] & 4) != 0) {
                                    fontPlayer.highlight = 1;
                                } else {
                                    fontPlayer.highlight = 0;
                                }
                                GameScreen.drawText(texts[31], fontId, 64, 78, 17);
                                if (menuIndex == 1 && (offsets[0] & 4) != 0) {
                                    fontPlayer.highlight = 1;
                                } else {
                                    fontPlayer.highlight = 0;
                                }
                                GameScreen.drawText(texts[32], fontId, 64, 78 + fontMetrics[fontId][1] + 1, 17);
                                fontPlayer.highlight = 0;
                                GameScreen.drawMessagePanel(33, false);
                                if (GameScreen.getInputDirection(2) > 0) {
                                    if (menuIndex == 0) {
                                        GameScreen.loadState();
                                        // Turning sound on restores level 50 only where it was
                                        // off. Turning it off zeroes both levels. Either way the
                                        // choice is saved.
                                        if (!musicOn) {
                                            musicVolume = 50;
                                        }
                                        if (!sfxEnabled) {
                                            sfxVolume = 50;
                                        }
                                        musicOn = true;
                                        sfxEnabled = true;
                                    } else {
                                        musicOn = false;
                                        sfxEnabled = false;
                                        musicVolume = 0;
                                        sfxVolume = 0;
                                    }
                                    GameScreen.saveState(true, false);
                                    gameState = 4;
                                    return;
                                }
                                return;
                            }
                            case 4:
                                gameState = 5;
                                soundPlayer.enqueue(0, 1, 100);
                                break titleScreen;
                            case 5:
                                break titleScreen;
                            case 6:
                                timeLeft = 0;
                                menuIndex = 0;
                                offsets[2] = (short) images[42][0].getWidth();
                                offsets[1] = (short) (128 / offsets[2] + 1);
                                offsets[3] = 43;
                                gameState = 7;
                                break mainMenu;
                            case 7:
                                break mainMenu;
                            case 8:
                                gameState = 9;
                                menuIndex = 0;
                                break optionsMenu;
                            case 9:
                                break optionsMenu;
                            case 10:
                                GameScreen.drawScrollBackground(false);
                                fontPlayer.highlight = 1;
                                GameScreen.drawText(texts[3], 0, 64, 19, 17);
                                fontPlayer.highlight = 0;
                                for (int i = offsets[3]; i < offsets[3] + 2 && i < 6; i++) {
                                    canvasGraphics.drawImage(images[41][0], 64, 48 + (i - offsets[3]) * (fontMetrics[fontId][1] + 16), Graphics.TOP | Graphics.HCENTER);
                                    GameScreen.drawText(texts[39 + i], fontId, 64, 48 + (i - offsets[3]) * (fontMetrics[fontId][1] + 16), 17);
                                }
                                GameScreen.drawString("<", 0, 2, 67, 20);
                                GameScreen.drawString(">", 0, 126, 67, 24);
                                GameScreen.drawMessagePanel(30, false);
                                GameScreen.drawMessagePanel(34, true);
                                // Any of inputs 1, 8 or 4 shows the next two pages, wrapping from
                                // 4 to 0. Input 5 alone goes back, wrapping from 0 to 4.
                                if (inputBuffer[1] >= 0 && inputBuffer[8] >= 0 && inputBuffer[4] >= 0) {
                                    if (inputBuffer[5] < 0) {
                                        offsets[3] -= 2;
                                        if (offsets[3] < 0) {
                                            offsets[3] = 4;
                                        }
                                    }
                                } else {
                                    offsets[3] += 2;
                                    if (offsets[3] >= 6) {
                                        offsets[3] = 0;
                                    }
                                }
                                if (inputBuffer[9] < 0) {
                                    gameState = 6;
                                    soundPlayer.enqueue(1, 1, 100);
                                    return;
                                }
                                return;
                            case 11:
                                offsets[3] = 0;
                                // Rows are cleared and the table dropped before readTableEx
                                // allocates the new one. This way, no old text stays reachable
                                // through another reference to the old table.
                                if (texts != null) {
                                    for (int i = 0; i < texts.length; i++) {
                                        texts[i] = null;
                                    }
                                }
                                texts = null;
                                texts = GameScreen.readTableEx(1);
                                GameScreen.createScrollBuffer(49);
                                loadStep = 0;
                                gameState = 12;
                                soundPlayer.enqueue(4, -1, 100);
                                break helpScreen;
                            case 12:
                                break helpScreen;
                            case 13: {
                                layerBuffers = new Image[10];
                                // canvasGraphics is redirected so drawText and drawString render
                                // into each row image. It is restored before this state returns.
                                Graphics savedGraphics = canvasGraphics;
                                // One 128 by 10 row is 1280 pixels. The buffer is reused for every
                                // row.
                                int[] pixels = new int[1280];
                                for (int i = 0; i < 10; i++) {
                                    Image image;
                                    canvasGraphics = (image = Image.createImage(128, 10)).getGraphics();
                                    canvasGraphics.setColor(0);
                                    canvasGraphics.fillRect(0, 0, 128, 10);
                                    fontPlayer.highlight = 1;
                                    GameScreen.drawString((i + 1) + ":", fontId,
                                            25, -1, 24);
                                    fontPlayer.highlight = 0;
                                    if (highScores[i] > 0) {
                                        textBuffer[0] = (byte) highScoreNames[i][0];
                                        textBuffer[1] = (byte) highScoreNames[i][1];
                                        textBuffer[2] = (byte) highScoreNames[i][2];
                                        textBuffer[3] = 0;
                                        GameScreen.drawText(textBuffer, fontId, 28, -1, 20);
                                        GameScreen.drawString(String.valueOf(highScores[i]),
                                                fontId, 118, -1, 24);
                                        GameScreen.drawString("", 1, 128, 0, 24);
                                    }
                                    image.getRGB(pixels, 0, 128, 0, 0, 128, 10);
                                    // Black pixels become transparent, all others opaque.
                                    for (int px = 0; px < 128; px++) {
                                        for (int py = 0; py < 10; py++) {
                                            if ((pixels[py * 128 + px] & 0xFFFFFF) == 0) {
                                                pixels[py * 128 + px] &= 0xFFFFFF;
                                            } else {
                                                pixels[py * 128 + px] |= 0xFF000000;
                                            }
                                        }
                                    }
                                    layerBuffers[i] = Image.createRGBImage(pixels, 128, 10, true);
                                }
                                canvasGraphics = savedGraphics;
                                gameState = 14;
                                return;
                            }
                            case 14:
                                GameScreen.drawScrollBackground(false);
                                fontPlayer.highlight = 1;
                                GameScreen.drawText(texts[2], 0, 64, 0, 17);
                                fontPlayer.highlight = 0;
                                for (int i = 0; i < 10; i++) {
                                    canvasGraphics.drawImage(layerBuffers[i], 0, 14 + i * (fontMetrics[fontId][1] + 0), Graphics.TOP | Graphics.LEFT);
                                }
                                GameScreen.drawString("|", 1, 4, 114, 36);
                                if (inputBuffer[9] < 0) {
                                    gameState = 6;
                                    soundPlayer.enqueue(1, 1, 100);
                                    for (int i = 0; i < 10; i++) {
                                        layerBuffers[i] = null;
                                    }
                                    layerBuffers = null;
                                    System.gc();
                                    return;
                                }
                                return;
                            case 15: {
                                chapter = 0;
                                GameScreen.loadState();
                                // With nothing unlocked, a new game starts straight at chapter 0.
                                if (maxLevel == 0) {
                                    savedScore = 0;
                                    livesLeft = maxLives;
                                    gaugeValue = 2;
                                    currentScore = 0;
                                    gaugeLevel = 0;
                                    bombCount = 3;
                                    gameState = 27;
                                    chapter = 0;
                                    return;
                                }
                                // A saved chapter from 1 to 25 with continues left offers the
                                // continue prompt. Otherwise the chapter select opens at the
                                // highest unlocked even entry.
                                if (chapter != 0 && chapter < 26 && livesLeft > 0) {
                                    gameState = 16;
                                    menuIndex = 1;
                                    // An unlabelled break leaves the switch, so the continue
                                    // prompt below runs in this same frame.
                                    break;
                                }
                                gameState = 18;
                                // Only even indices can be selected. For example, maxLevel 7 gives
                                // 6.
                                menuIndex = maxLevel & 0xFE;
                                return;
                            }
                            case 16:
                                break;
                            case 17: {
                                if (actionPending) {
                                    menuIndex = 1;
                                    actionPending = false;
                                }
                                int input;
                                if ((input = GameScreen.getInputDirection(2)) > 0) {
                                    // Yes clears the saved chapter and saves before the chapter
                                    // select. No returns to the continue prompt.
                                    if (menuIndex == 0) {
                                        chapter = 0;
                                        selectedIndex = 0;
                                        GameScreen.saveState(true, false);
                                        gameState = 18;
                                        menuIndex = maxLevel & 0xFE;
                                        return;
                                    }
                                    soundPlayer.enqueue(1, 1, 100);
                                    gameState = 16;
                                    menuIndex = 1;
                                    return;
                                }
                                if (input < 0) {
                                    soundPlayer.enqueue(1, 1, 100);
                                    gameState = 16;
                                    menuIndex = 1;
                                    return;
                                }
                                GameScreen.drawScrollBackground(true);
                                nextTextPos = 0;
                                textPos = 0;
                                GameScreen.drawText(GameScreen.fitText(texts[22], 0, 118, -1), 0, 64, 40, 17);
                                if (menuIndex == 0) {
                                    fontPlayer.highlight = 1;
                                } else {
                                    fontPlayer.highlight = 0;
                                }
                                GameScreen.drawText(texts[31], fontId, 64, 40 + (fontMetrics[fontId][1] + 6) * 2, 17);
                                if (menuIndex == 1) {
                                    fontPlayer.highlight = 1;
                                } else {
                                    fontPlayer.highlight = 0;
                                }
                                GameScreen.drawText(texts[32], fontId, 64, 40 + (fontMetrics[fontId][1] + 6) * 3, 17);
                                fontPlayer.highlight = 0;
                                GameScreen.drawMessagePanel(33, false);
                                GameScreen.drawMessagePanel(29, true);
                                return;
                            }
                            case 18: {
                                GameScreen.drawScrollBackground(true);
                                if (inputBuffer[7] < 0) {
                                    if (menuIndex < (maxLevel & 0xFE)) {
                                        menuIndex += 2;
                                    }
                                } else if (inputBuffer[6] < 0) {
                                    if (menuIndex > 1) {
                                        menuIndex -= 2;
                                    }
                                } else {
                                    if (inputBuffer[1] < 0 || inputBuffer[8] < 0) {
                                        // chapter takes the selected index, so a chosen chapter is
                                        // always even.
                                        chapter = (byte) menuIndex;
                                        savedScore = 0;
                                        livesLeft = maxLives;
                                        gaugeValue = 2;
                                        currentScore = 0;
                                        gaugeLevel = 0;
                                        bombCount = 3;
                                        gameState = 27;
                                        return;
                                    }
                                    if (inputBuffer[5] < 0) {
                                        if (menuIndex == 26) {
                                            menuIndex -= 4;
                                        } else if ((menuIndex - 4) % 6 == 4) {
                                            menuIndex -= 6;
                                        } else if ((menuIndex - 4) % 6 == 2) {
                                            menuIndex -= 4;
                                        } else {
                                            menuIndex -= 2;
                                        }
                                        // Left and right jump between groups of entries. The
                                        // result is clamped to 0 here and to maxLevel rounded down
                                        // to even below.
                                        if (menuIndex < 0) {
                                            menuIndex = 0;
                                        }
                                    } else if (inputBuffer[4] < 0) {
                                        if (menuIndex != 0 && menuIndex != 24) {
                                            if ((menuIndex - 4) % 6 == 0) {
                                                menuIndex += 4;
                                            } else if ((menuIndex - 4) % 6 == 2) {
                                                menuIndex += 8;
                                            } else {
                                                menuIndex += 6;
                                            }
                                        } else {
                                            menuIndex += 2;
                                        }
                                        if (menuIndex > (maxLevel & 0xFE)) {
                                            menuIndex = maxLevel & 0xFE;
                                        }
                                    } else if (inputBuffer[9] < 0) {
                                        gameState = 6;
                                        return;
                                    }
                                }
                                fontPlayer.highlight = 1;
                                // "<" is drawn only when a lower group exists, and ">" only while
                                // the group is below the one holding maxLevel.
                                if (GameScreen.chapterGroup(menuIndex) > 0) {
                                    if (GameScreen.chapterGroup(menuIndex) < GameScreen.chapterGroup(maxLevel)) {
                                        GameScreen.drawString("< "
                                                + (GameScreen.chapterGroup(menuIndex) + 1 == 1 ? "I"
                                                : GameScreen.chapterGroup(menuIndex) + 1 == 2 ? "II"
                                                : GameScreen.chapterGroup(menuIndex) + 1 == 3 ? "III" : GameScreen.chapterGroup(menuIndex) + 1 == 4 ? "IV" : "V")
                                                + " - " + new String(texts[24 + GameScreen.chapterGroup(menuIndex)]) + " >", fontId, 64, 38, 17);
                                    } else {
                                        GameScreen.drawString("< "
                                                + (GameScreen.chapterGroup(menuIndex) + 1 == 1 ? "I"
                                                : GameScreen.chapterGroup(menuIndex) + 1 == 2 ? "II"
                                                : GameScreen.chapterGroup(menuIndex) + 1 == 3 ? "III" : GameScreen.chapterGroup(menuIndex) + 1 == 4 ? "IV" : "V")
                                                + " - " + new String(texts[24 + GameScreen.chapterGroup(menuIndex)]), fontId,
                                                64, 38, 17);
                                    }
                                } else if (GameScreen.chapterGroup(menuIndex) < GameScreen.chapterGroup(maxLevel)) {
                                    GameScreen.drawString((GameScreen.chapterGroup(menuIndex) + 1 == 1 ? "I"
                                            : GameScreen.chapterGroup(menuIndex) + 1 == 2 ? "II"
                                            : GameScreen.chapterGroup(menuIndex) + 1 == 3 ? "III" : GameScreen.chapterGroup(menuIndex) + 1 == 4 ? "IV" : "V") + " - "
                                            + new String(texts[24 + GameScreen.chapterGroup(menuIndex)]) + " >", fontId, 64,
                                            38, 17);
                                } else {
                                    GameScreen.drawString((GameScreen.chapterGroup(menuIndex) + 1 == 1 ? "I"
                                            : GameScreen.chapterGroup(menuIndex) + 1 == 2 ? "II"
                                            : GameScreen.chapterGroup(menuIndex) + 1 == 3 ? "III" : GameScreen.chapterGroup(menuIndex) + 1 == 4 ? "IV" : "V") + " - "
                                            + new String(texts[24 + GameScreen.chapterGroup(menuIndex)]), fontId, 64, 38, 17);
                                }
                                fontPlayer.highlight = 0;
                                int first;
                                // Group g lists entries from g * 6 - 2 (0 for group 0) in steps of
                                // 2. That gives two entries for group 0 and three for the others,
                                // and never goes past maxLevel. For example, group 2 lists 10, 12
                                // and 14, labelled 1 to 3.
                                for (int i = first = GameScreen.chapterGroup(menuIndex) * 6 + (GameScreen.chapterGroup(menuIndex) > 0 ? -2 : 0); i
                                        < first + (GameScreen.chapterGroup(menuIndex) > 0 ? 6 : 4) && i <= maxLevel; i += 2) {
                                    if (i == menuIndex) {
                                        fontPlayer.highlight = 1;
                                    } else {
                                        fontPlayer.highlight = 0;
                                    }
                                    GameScreen.drawString(new String(texts[23]) + " "
                                            + ((i - first) / 2 + 1), fontId, 64,
                                            58 + (i - first) * (fontMetrics[fontId][1] + 1), 17);
                                }
                                fontPlayer.highlight = 0;
                                GameScreen.drawMessagePanel(33, false);
                                GameScreen.drawMessagePanel(29, true);
                                return;
                            }
                            case 19:
                                gameState = 20;
                                menuIndex = 1;
                                return;
                            case 20:
                            case 22:
                            case 30:
                            case 31:
                            case 32:
                            case 34:
                            case 36:
                            case 40:
                            case 42:
                                // The game scene is redrawn once behind the overlay, with layersFrozen
                                // set for that single drawGameWorld call.
                                if (actionPending) {
                                    if (gameState == 20 || gameState == 22) {
                                        menuIndex = 1;
                                    }
                                    canvasGraphics.setClip(-1, 9, 130, 99);
                                    int offsetY = 0;
                                    // Track 2 is never drawn here. Each drawn track sits below the
                                    // previous one by layers[t][3] * 10 pixels.
                                    for (int track = 0; track < layerCount; track++) {
                                        if (track != 2) {
                                            GameScreen.drawLayer(track, -1, 9 + offsetY);
                                            offsetY += layers[track][3] * 10;
                                        }
                                    }
                                    hudDirty = 255;
                                    layersFrozen = true;
                                    GameScreen.drawGameWorld(0);
                                    layersFrozen = false;
                                    actionPending = false;
                                }
                                canvasGraphics.setColor(0);
                                canvasGraphics.setClip(0, 0, 128, 116);
                                // Each break overlay leads to the check below, which flags
                                // hudDirty when the pause ends in state 29.
                                overlay: switch (gameState) {
                                    case 20: {
                                        int input;
                                        if ((input = GameScreen.getInputDirection(2)) > 0) {
                                            if (menuIndex == 0) {
                                                GameScreen.clearLevel(true);
                                                gameState = -1;
                                                break;
                                            }
                                            gameState = 30;
                                            menuIndex = 0;
                                            break;
                                        }
                                        if (input < 0) {
                                            gameState = 30;
                                            menuIndex = 0;
                                            break;
                                        }
                                        canvasGraphics.setClip(14, 26, 101, 66);
                                        canvasGraphics.setColor(0);
                                        canvasGraphics.fillRect(14, 26, 100, 65);
                                        canvasGraphics.setColor(16777215);
                                        canvasGraphics.drawRect(14, 26, 100, 65);
                                        GameScreen.drawConfirmBox();
                                        break;
                                    }
                                    case 22: {
                                        int input;
                                        if ((input = GameScreen.getInputDirection(2)) > 0) {
                                            if (menuIndex == 0) {
                                                loadStep = 0;
                                                gameState = 23;
                                                GameScreen.clearLevel(true);
                                                break;
                                            }
                                            gameState = 30;
                                            menuIndex = 0;
                                            break;
                                        }
                                        if (input < 0) {
                                            gameState = 30;
                                            menuIndex = 0;
                                            break;
                                        }
                                        canvasGraphics.setClip(14, 26, 101, 66);
                                        canvasGraphics.setColor(0);
                                        canvasGraphics.fillRect(14, 26, 100, 65);
                                        canvasGraphics.setColor(16777215);
                                        canvasGraphics.drawRect(14, 26, 100, 65);
                                        GameScreen.drawConfirmBox();
                                        break;
                                    }
                                    case 30: {
                                        canvasGraphics.setClip(14, 26, 101, 66);
                                        canvasGraphics.setColor(0);
                                        canvasGraphics.fillRect(14, 26, 100, 65);
                                        canvasGraphics.setColor(16777215);
                                        canvasGraphics.drawRect(14, 26, 100, 65);
                                        for (int i = 0; i < 5; i++) {
                                            if (i == menuIndex) {
                                                GameScreen.drawString(">", fontId, 40, 33 + i * (fontMetrics[fontId][1] + 2), 24);
                                            }
                                            GameScreen.drawText(texts[i + 1], fontId, 44, 33 + i * (fontMetrics[fontId][1] + 2), 20);
                                        }
                                        int input;
                                        // Resume, restart stage, options, back to menu via the
                                        // confirm in states 21 and 22, or quit via the confirm in
                                        // states 19 and 20.
                                        if ((input = GameScreen.getInputDirection(5)) > 0) {
                                            switch (menuIndex) {
                                                case 0:
                                                    actionPending = false;
                                                    hudDirty |= 0xFF;
                                                    gameState = 29;
                                                    break overlay;
                                                case 1:
                                                    GameScreen.restartStage();
                                                    break overlay;
                                                case 2:
                                                    menuIndex = 0;
                                                    gameState = 31;
                                                    break overlay;
                                                case 3:
                                                    System.gc();
                                                    gameState = 21;
                                                    break overlay;
                                                case 4:
                                                    gameState = 19;
                                                    break overlay;
                                                default:
                                                    break overlay;
                                            }
                                        }
                                        if (input < 0) {
                                            actionPending = false;
                                            gameState = 29;
                                        }
                                        break;
                                    }
                                    case 31: {
                                        canvasGraphics.setClip(14, 26, 101, 66);
                                        canvasGraphics.setColor(0);
                                        canvasGraphics.fillRect(14, 26, 100, 65);
                                        canvasGraphics.setColor(16777215);
                                        canvasGraphics.drawRect(14, 26, 100, 65);
                                        for (int i = 0; i < 4; i++) {
                                            GameScreen.drawText(texts[6 + i], fontId, 29, 29 + (i * (fontMetrics[fontId][1] + 2) + 3), 20);
                                        }
                                        GameScreen.drawText(texts[sfxEnabled ? 10 : 11], fontId, 104, 29 + (0 * (fontMetrics[fontId][1] + 2) + 3), 24);
                                        GameScreen.drawText(texts[vibrationOn ? 10 : 11], fontId, 104, 29 + (1 * (fontMetrics[fontId][1] + 2) + 3), 24);
                                        GameScreen.drawString("> ", fontId, 27, 29 + (menuIndex * (fontMetrics[fontId][1] + 2) + 3), 24);
                                        int input;
                                        if ((input = GameScreen.getInputDirection(4)) > 0) {
                                            switch (menuIndex) {
                                                case 0:
                                                    // Switching on with a volume of 0 restores both
                                                    // levels to 50. Switching off zeroes them and stops
                                                    // the players.
                                                    sfxEnabled = !sfxEnabled;
                                                    musicOn = sfxEnabled;
                                                    if (!sfxEnabled) {
                                                        GameScreen.stopPlayers();
                                                        sfxVolume = 0;
                                                        musicVolume = 0;
                                                    }
                                                    if (sfxEnabled && sfxVolume == 0) {
                                                        sfxVolume = 50;
                                                        musicVolume = 50;
                                                    }
                                                    break overlay;
                                                case 1:
                                                    vibrationOn = !vibrationOn;
                                                    if (vibrationOn) {
                                                        GameScreen.vibrate(500);
                                                    }
                                                    break overlay;
                                                case 2:
                                                    gameState = 32;
                                                    offsets[3] = 0;
                                                    break overlay;
                                                case 3: {
                                                    menuIndex = 0;
                                                    gameState = 30;
                                                    GameScreen.saveState(true, true);
                                                    break overlay;
                                                }
                                                default:
                                                    break overlay;
                                            }
                                        }
                                        if (input < 0) {
                                            menuIndex = 0;
                                            gameState = 30;
                                            GameScreen.saveState(true, true);
                                            break;
                                        }
                                        // Left or right also toggles the two on/off options. The
                                        // other entries ignore them.
                                        if (inputBuffer[5] >= 0 && inputBuffer[4] >= 0) {
                                            break;
                                        }
                                        if (menuIndex == 0) {
                                            sfxEnabled = !sfxEnabled;
                                            musicOn = sfxEnabled;
                                            if (!sfxEnabled) {
                                                GameScreen.stopPlayers();
                                                sfxVolume = 0;
                                                musicVolume = 0;
                                            }
                                            if (sfxEnabled && sfxVolume == 0) {
                                                sfxVolume = 50;
                                                musicVolume = 50;
                                            }
                                            break;
                                        }
                                        if (menuIndex == 1) {
                                            vibrationOn = !vibrationOn;
                                            if (vibrationOn) {
                                                GameScreen.vibrate(500);
                                            }
                                        }
                                        break;
                                    }
                                    case 32:
                                        canvasGraphics.setClip(14, 26, 101, 66);
                                        canvasGraphics.setColor(0);
                                        canvasGraphics.fillRect(14, 26, 100, 65);
                                        canvasGraphics.setColor(16777215);
                                        canvasGraphics.drawRect(14, 26, 100, 65);
                                        for (int i = offsets[3]; i < offsets[3] + 2 && i < 6; i++) {
                                            GameScreen.drawText(texts[17 + i], fontId, 64, 32 + (i - offsets[3]) * (fontMetrics[fontId][1] + 20), 17);
                                        }
                                        if ((offsets[0]++ & 4) != 0) {
                                            GameScreen.drawString(">", 1, 110, 87, 40);
                                        }
                                        GameScreen.drawText(texts[9], 1, 18, 87, 36);
                                        // Same paging as the help screen, except that moving past
                                        // the last page returns to the options list instead of
                                        // wrapping.
                                        if (inputBuffer[1] >= 0 && inputBuffer[8] >= 0 && inputBuffer[4] >= 0) {
                                            if (inputBuffer[9] < 0) {
                                                gameState = 31;
                                            }
                                            break;
                                        }
                                        offsets[3] += 2;
                                        if (offsets[3] >= 6) {
                                            gameState = 31;
                                        }
                                        break;
                                    case 34:
                                        canvasGraphics.setClip(-1, 9, 131, 28);
                                        // A strip of 27 rows with blue going from 100 to 204. Each
                                        // row is 3 pixels tall at 1-pixel steps and slides with
                                        // offsets[0].
                                        for (int i = 0; i < 27; i++) {
                                            canvasGraphics.setColor(0, 0, 100 + i * 4);
                                            canvasGraphics.fillRect(-1, offsets[0] + 9 + i * 1, 130, 3);
                                        }
                                        portrait.playRange(15, offsets[0] + 9 + 13);
                                        debugStage = 16000;
                                        canvasGraphics.setClip(34, 9, 131, 28);
                                        canvasGraphics.setColor(16777215);
                                        debugStage = 16001;
                                        GameScreen.drawText(GameScreen.fitText(texts[dialogText + dialogPage], 1, 87, 27), 1, 34, offsets[0] + 9 - 3 + 13, 6);
                                        debugStage = 16002;
                                        // Slides in from -27 to 0 at 3 per frame, which takes 9
                                        // frames.
                                        if (offsets[0] < 0) {
                                            offsets[0] += 3;
                                            if (offsets[0] > 0) {
                                                offsets[0] = 0;
                                            }
                                        }
                                        // waitTicks sequencing: -1 starts a 10-frame wait, reaching
                                        // 0 switches to -2, and -2 waits for input. Only values of
                                        // 0 and above are counted down each frame, so -2 holds.
                                        if (offsets[0] >= 0) {
                                            if (waitTicks == 0) {
                                                waitTicks = -2;
                                            }
                                            if (waitTicks == -1) {
                                                waitTicks = 10;
                                            }
                                            if (waitTicks == -2) {
                                                if ((offsets[2]++ & 4) != 0) {
                                                    debugStage = 16003;
                                                    GameScreen.drawString(">", 1, 126, 31, 40);
                                                    debugStage = 16004;
                                                }
                                                if (inputBuffer[1] >= 0 && inputBuffer[8] >= 0) {
                                                    break;
                                                }
                                                // Advances to message dialogText + dialogPage. Once
                                                // dialogPage reaches dialogPages, the dialog closes and
                                                // play resumes.
                                                if (nextTextPos == 0) {
                                                    nextTextPos = 0;
                                                    textPos = 0;
                                                    dialogPage++;
                                                    waitTicks = -1;
                                                    if (dialogPage >= dialogPages) {
                                                        gameState = 29;
                                                        portrait.data = null;
                                                        portrait.images = null;
                                                    }
                                                    break;
                                                }
                                                textPos = nextTextPos;
                                                actionPending = true;
                                            }
                                        }
                                        break;
                                    case 36:
                                        canvasGraphics.setClip(0, 0, 128, 116);
                                        canvasGraphics.setColor(0);
                                        // The bars close in 2 pixels per frame from top and bottom
                                        // and meet at row 58 after 29 frames. They are followed by
                                        // a 15-frame wait before input counts.
                                        canvasGraphics.fillRect(0, 0, 128, offsets[3]);
                                        canvasGraphics.fillRect(0, 116 - offsets[3], 128, offsets[3]);
                                        for (int i = 1; i < 116; i += 2) {
                                            canvasGraphics.drawLine(0, i, 128, i);
                                        }
                                        if (offsets[3] < 58) {
                                            offsets[3] += 2;
                                            waitTicks = 15;
                                            break;
                                        }
                                        if (timeLeft > 0) {
                                            GameScreen.drawText(texts[63], 0, 64, 58, 3);
                                        } else {
                                            GameScreen.drawText(texts[62], 0, 64, 58, 3);
                                        }
                                        if (waitTicks <= 0) {
                                            if ((offsets[1]++ & 4) != 0) {
                                                GameScreen.drawString(">", 1, 124, 112, 40);
                                            }
                                            if (inputBuffer[1] >= 0 && inputBuffer[8] >= 0) {
                                                break;
                                            }
                                            gameState = 37;
                                        }
                                        break;
                                    case 40:
                                        canvasGraphics.setClip(64 - offsets[2], 58 - offsets[0], offsets[2] * 2, offsets[0] * 2);
                                        // Once grown, the fill alternates colour and black every 2
                                        // frames.
                                        if (offsets[2] >= 29 && (offsets[3]++ & 2) == 0) {
                                            canvasGraphics.setColor(15696149);
                                        } else {
                                            canvasGraphics.setColor(0);
                                        }
                                        canvasGraphics.fillRect(64 - offsets[2], 58 - offsets[0], offsets[2] * 2, offsets[0] * 2);
                                        GameScreen.drawText(texts[66], fontId, 64, 58 - fontMetrics[fontId][1] + 1, 3);
                                        if (flashTimer > 0) {
                                            GameScreen.drawString("+ " + flashTimer / 10
                                                    + (fontId == 1 ? "\"" : "s"), fontId, 64, 59, 3);
                                        }
                                        // The box grows 5 pixels of half-width and 2 of
                                        // half-height per frame. It stops after 6 frames, at 30
                                        // and 12.
                                        if (offsets[2] < 29) {
                                            offsets[0] += 2;
                                            offsets[2] += 5;
                                            waitTicks = 10;
                                            break;
                                        }
                                        if (waitTicks <= 0) {
                                            if ((offsets[1]++ & 2) != 0) {
                                                GameScreen.drawString(">", 1, 88, 58 + fontMetrics[fontId][1] - 1, 40);
                                            }
                                            if (inputBuffer[1] >= 0 && inputBuffer[8] >= 0) {
                                                break;
                                            }
                                            GameScreen.drawBackground(true);
                                            GameScreen.clearLevel(false);
                                            loadStep = 1;
                                            chunkIndex = 0;
                                            gameState = 24;
                                        }
                                        break;
                                    case 42: {
                                        // Grows in 16 steps. At step 16 the half-width is 16 * 128
                                        // / 32 = 64, the full screen width, and the half-height is
                                        // 15. Step 17 starts a 10-frame wait.
                                        int halfWidth = offsets[0] * 128 / 2 / 16;
                                        int halfHeight = offsets[0] * 15 / 16;
                                        canvasGraphics.setClip(64 - halfWidth, 58 - halfHeight, halfWidth * 2, halfHeight * 2);
                                        canvasGraphics.setColor(0);
                                        canvasGraphics.fillRect(64 - halfWidth, 58 - halfHeight, halfWidth * 2, halfHeight * 2);
                                        GameScreen.drawText(texts[67], fontId, 64, 56, 3);
                                        if (offsets[0] < 16) {
                                            offsets[0]++;
                                            break;
                                        }
                                        if (offsets[0] == 16) {
                                            waitTicks = 10;
                                            offsets[0]++;
                                            break;
                                        }
                                        if (waitTicks <= 0) {
                                            if ((offsets[1]++ & 4) != 0) {
                                                GameScreen.drawString(">", 1, 124, 56, 10);
                                            }
                                            if (inputBuffer[1] >= 0 && inputBuffer[8] >= 0) {
                                                break;
                                            }
                                            gameState = 47;
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                if (gameState == 29) {
                                    hudDirty |= 0xFF;
                                    return;
                                }
                                return;
                            case 21:
                                gameState = 22;
                                menuIndex = 1;
                                loadStep = -1;
                                return;
                            case 23:
                                canvasGraphics.setClip(0, 0, 128, 116);
                                canvasGraphics.setColor(0);
                                canvasGraphics.fillRect(0, 0, 128, 116);
                                GameScreen.drawProgress(loadStep, 7, true);
                                switch (loadStep) {
                                    // Callers set loadStep to 0, so the first two frames only draw
                                    // the progress bar.
                                    case 2: {
                                        GameScreen.getPakImage("/SPRITE.pak", 0, 1, 3);
                                        GameScreen.getPakImage("/SPRITE.pak", 29, 1, 3);
                                        break;
                                    }
                                    case 3: {
                                        GameScreen.getPakImage("/SPRITE.pak", 40, 0, 1);
                                        GameScreen.getPakImage("/SPRITE.pak", 42, 0, 1);
                                        GameScreen.getPakImage("/SPRITE.pak", 43, 0, 1);
                                        GameScreen.getPakImage("/SPRITE.pak", 41, 0, 1);
                                        break;
                                    }
                                    case 4: {
                                        animationSets[26] = new Animation();
                                        animationSets[26].init(26);
                                        GameScreen.getPakImage("/SPRITE.pak", 26, 0, 1);
                                        cursor.data = animationSets[26];
                                        cursor.play(0);
                                        break;
                                    }
                                    case 5:
                                        if (texts != null) {
                                            for (int i = 0; i < texts.length; i++) {
                                                texts[i] = null;
                                            }
                                        }
                                        texts = null;
                                        texts = GameScreen.readTableEx(0);
                                        flashTimer = -1;
                                        break;
                                    case 6:
                                        GameScreen.closePlayers();
                                        System.gc();
                                        for (int i = 0; i < 15; i++) {
                                            GameScreen.playMusic(i);
                                        }
                                        break;
                                    // After the menu assets are back, state 6 sets up the main
                                    // menu.
                                    case 7:
                                        gameState = 6;
                                        return;
                                    default:
                                        break;
                                }
                                loadStep++;
                                return;
                            case 24: {
                                textPos = 0;
                                fontPlayer.highlight = 0;
                                GameScreen.stopPlayers();
                                // An odd chapter skips the portrait card and goes straight to
                                // level loading.
                                if ((chapter & 1) == 1) {
                                    chunkIndex = 0;
                                    gameState = 28;
                                    return;
                                }
                                GameScreen.saveState(true, false);
                                animationSets[37] = new Animation();
                                animationSets[37].init(37);
                                GameScreen.getPakImage("/SPRITE.pak", 37, 0, 1);
                                portrait.data = animationSets[37];
                                portrait.play(0);
                                offsets[0] = 1;
                                // The portrait's first pose lasts randomInRange(3, 8) * 10 frames
                                // of the waitTicks countdown.
                                waitTicks = GameScreen.randomInRange(3, 8) * 10;
                                flashTimer = 10;
                                // With actionPending set, the flag is consumed and the texts are
                                // reloaded through state 27 first. State 27 then comes back here.
                                if (!actionPending) {
                                    soundPlayer.enqueue(3, 1, 100);
                                    gameState = 25;
                                    return;
                                }
                                actionPending = false;
                                gameState = 27;
                                return;
                            }
                            case 25:
                                // The full card is drawn only on request. On other frames only the
                                // portrait and the arrow corner repaint.
                                if (actionPending || offsets[0] > 0) {
                                    canvasGraphics.setClip(0, 0, 128, 116);
                                    canvasGraphics.setColor(0);
                                    canvasGraphics.fillRect(0, 0, 128, 116);
                                    // Row chapter / 2 of stageTextIds gives the heading text in
                                    // column 2 and the fitted lower-panel text in column 0.
                                    GameScreen.drawText(texts[stageTextIds[chapter / 2][2]], fontId, 80, 1, 20);
                                    canvasGraphics.setClip(0, 0, 128, 116);
                                    for (int lineY = 79; lineY < 116; lineY += 2) {
                                        // lineY - 87 + 8 is lineY - 79. Blue rises from 0 at row
                                        // 79 to 255 at row 109 and is capped below that. Only odd
                                        // rows are drawn.
                                        int blue = 255 * (lineY - 87 + 8) / 30;
                                        canvasGraphics.setColor(0, 0, blue <= 255 ? blue : 255);
                                        canvasGraphics.drawLine(0, lineY, 128, lineY);
                                    }
                                    GameScreen.drawText(GameScreen.fitText(texts[stageTextIds[chapter / 2][0]], 1, 108, 29), 1, 5, 97, 6);
                                    GameScreen.drawString("|", 1, 4, 114, 36);
                                    actionPending = false;
                                    offsets[0] = 0;
                                }
                                if (waitTicks == -1) {
                                    // When the countdown ends, the portrait alternates between
                                    // pose 1 for randomInRange(1, 3) * 10 frames and pose 0 for
                                    // randomInRange(3, 8) * 10 frames.
                                    if (portrait.sequenceId == 0) {
                                        portrait.play(1);
                                        waitTicks = GameScreen.randomInRange(1, 3) * 10;
                                    } else {
                                        portrait.play(0);
                                        waitTicks = GameScreen.randomInRange(3, 8) * 10;
                                    }
                                }
                                portrait.playRange(0, 0);
                                // New input is ignored until flashTimer goes below 0. It starts at
                                // 10 and is set to 5 after a carried press.
                                if (flashTimer >= 0) {
                                    flashTimer--;
                                }
                                if (flashTimer < 0) {
                                    if ((offsets[3]++ & 4) != 0) {
                                        GameScreen.drawString(">", 1, 126, 113, 40);
                                    } else {
                                        canvasGraphics.setClip(0, 0, 128, 116);
                                        canvasGraphics.setColor(0);
                                        canvasGraphics.fillRect(122, 108, 6, 7);
                                        // Repaints the same odd-row gradient under the arrow
                                        // corner so the blink-off frame matches the background.
                                        for (int lineY = 115; lineY > 103; lineY -= 2) {
                                            int blue = 255 * (lineY - 87 + 8) / 30;
                                            canvasGraphics.setColor(0, 0, blue <= 255 ? blue : 255);
                                            canvasGraphics.drawLine(110, lineY, 128, lineY);
                                        }
                                    }
                                    // Return to the dialog that was open when focus changed.
                                    if (reopenDialog) {
                                        actionPending = true;
                                        visibilityState = 0;
                                        reopenDialog = false;
                                        gameState = 26;
                                        return;
                                    }
                                    if (inputBuffer[1] < 0 || inputBuffer[1] < 0 || inputBuffer[8] < 0) {
                                        if (nextTextPos == 0) {
                                            nextTextPos = 0;
                                            textPos = 0;
                                            debugStage = 2001;
                                            // The portrait's image, animation and references are
                                            // dropped before the level loads.
                                            images[37][0] = null;
                                            debugStage = 2003;
                                            animationSets[37].release();
                                            animationSets[37] = null;
                                            debugStage = 2004;
                                            portrait.data = null;
                                            portrait.images = null;
                                            debugStage = 2005;
                                            // Chapter 26 and up goes to the closing sequence
                                            // instead of a level.
                                            if (chapter >= 26) {
                                                gameState = 45;
                                                loadStep = 0;
                                                return;
                                            }
                                            debugStage = 2006;
                                            chunkIndex = 0;
                                            gameState = 28;
                                            debugStage = 2007;
                                        } else {
                                            textPos = nextTextPos;
                                            flashTimer = 5;
                                            offsets[0] = 1;
                                        }
                                    }
                                    if (inputBuffer[9] < 0) {
                                        menuIndex = 1;
                                        gameState = 26;
                                    }
                                }
                                // visibilityState is cleared every frame in this state, so a focus
                                // change only counts if it arrives while the dialog is open.
                                visibilityState = 0;
                                return;
                            case 26: {
                                // A positive visibilityState, set outside this method, leaves the
                                // dialog to redraw the card. reopenDialog makes the card come
                                // straight back here once it is drawn.
                                if (visibilityState > 0) {
                                    actionPending = true;
                                    visibilityState = 0;
                                    reopenDialog = true;
                                    waitTicks = 0;
                                    gameState = 25;
                                    offsets[0] = 1;
                                    return;
                                }
                                if (actionPending) {
                                    menuIndex = 1;
                                    canvasGraphics.setColor(0);
                                    actionPending = false;
                                }
                                int input;
                                if ((input = GameScreen.getInputDirection(2)) > 0) {
                                    if (menuIndex == 0) {
                                        loadStep = 0;
                                        gameState = 23;
                                        GameScreen.clearLevel(true);
                                        return;
                                    }
                                    gameState = 25;
                                    offsets[0] = 1;
                                    return;
                                }
                                if (input < 0) {
                                    gameState = 25;
                                    offsets[0] = 1;
                                    return;
                                }
                                canvasGraphics.setClip(4, 26, 121, 66);
                                canvasGraphics.setColor(0);
                                canvasGraphics.fillRect(4, 26, 120, 65);
                                canvasGraphics.setColor(16777215);
                                canvasGraphics.drawRect(4, 26, 120, 65);
                                GameScreen.drawText(texts[13], 0, 64, 33, 17);
                                for (int i = 0; i < 2; i++) {
                                    GameScreen.drawText(texts[14 + i], 0, 64, 33 + (i + 2) * (fontMetrics[0][1] + 1), 17);
                                }
                                GameScreen.drawString("> ", 0, 48, 33 + (menuIndex + 2) * (fontMetrics[0][1] + 1), 24);
                                return;
                            }
                            case 27:
                                GameScreen.drawBackground(true);
                                if (texts != null) {
                                    for (int i = 0; i < texts.length; i++) {
                                        texts[i] = null;
                                    }
                                }
                                texts = null;
                                texts = GameScreen.readTableEx(2);
                                loadStep = 0;
                                chunkIndex = 0;
                                // This makes chapter even, so state 24 always shows the card after
                                // this state.
                                if ((chapter & 1) == 1) {
                                    chapter--;
                                }
                                if ((chapter & 1) == 0) {
                                    timeLeft = 0;
                                }
                                gameState = 24;
                                return;
                            case 28:
                                canvasGraphics.setClip(0, 0, 128, 116);
                                canvasGraphics.setColor(0);
                                canvasGraphics.fillRect(0, 0, 128, 116);
                                debugStage = 2000;
                                if (actionPending) {
                                    actionPending = false;
                                    // A pending redraw request is consumed here. While chunks are
                                    // still loading, that frame only redraws the progress bar.
                                    if (chunkIndex < levelEntries.length / 2) {
                                        GameScreen.drawProgress(2 * loadStep, 103, true);
                                        return;
                                    }
                                }
                                debugStage = 2001;
                                // Chapters come in pairs, so chapter / 2 + 1 numbers the pair.
                                GameScreen.drawString(new String(texts[39]) + " " + (chapter / 2 + 1), 0, 64, 34, 17);
                                GameScreen.drawText(texts[42 + GameScreen.chapterGroup(chapter)], 0, 64, 48, 17);
                                if ((chapter & 1) == 0) {
                                    // For chapters below 4 the sub-number is chapter / 2 + 1.
                                    // After that it restarts every 6. For example, 4 gives 1, 6
                                    // gives 2, 8 gives 3 and 10 gives 1.
                                    GameScreen.drawString(new String(texts[40]) + " "
                                            + (chapter < 4 ? chapter / 2 + 1 : (chapter - 4) % 6 / 2 + 1), 1, 64,
                                            68, 17);
                                } else {
                                    GameScreen.drawText(texts[41], 1, 64, 68, 17);
                                }
                                debugStage = 2002;
                                if (loadStep < 6) {
                                    debugStage = 2003;
                                    GameScreen.loadStage(loadStep);
                                    debugStage = 2004;
                                    loadStep++;
                                    GameScreen.drawProgress(loadStep * 2, 103, true);
                                    debugStage = 2005;
                                    return;
                                }
                                debugStage = 2006;
                                // Runs once per level load, after the six loadStage steps
                                // and before the first chunk. The old-resource
                                // arrays are compared against the current tileImages, tileMaps,
                                // layerBuffers, images, animationSets, scriptTables and scriptBodies.
                                if (loadStep == 6 && chunkIndex == 0) {
                                    debugStage = 2007;
                                    GameScreen.restoreLevelEntries();
                                    debugStage = 2008;
                                    // Release resources of the previous level that the new one does not share.
                                    for (int i = 0; oldTilesets != null && i < oldTilesets.length; i++) {
                                        for (int j = 0; j < tileImages.length && tileImages[j] != oldTilesets[i]; j++) {
                                            oldTilesets[i] = null;
                                        }
                                    }
                                    oldTilesets = null;
                                    debugStage = 2020;
                                    for (int i = 0; oldTileMaps != null && i < oldTileMaps.length; i++) {
                                        for (int j = 0; j < tileMaps.length && tileMaps[j] != oldTileMaps[i]; j++) {
                                            oldTileMaps[i] = null;
                                        }
                                    }
                                    oldTileMaps = null;
                                    for (int i = 0; oldLayers != null && i < oldLayers.length; i++) {
                                        oldLayers[i] = null;
                                    }
                                    oldLayers = null;
                                    for (int i = 0; oldLayerBuffers != null && i < oldLayerBuffers.length; i++) {
                                        for (int j = 0; j < layerBuffers.length && layerBuffers[j] != oldLayerBuffers[i]; j++) {
                                            oldLayerBuffers[i] = null;
                                        }
                                    }
                                    oldLayerBuffers = null;
                                    tilesetIds = null;
                                    tileMapIds = null;
                                    // The id tables are rebuilt to match the sizes of the current
                                    // tileImages and tileMaps.
                                    tilesetIds = new int[tileImages.length];
                                    tileMapIds = new int[tileMaps.length];
                                    for (int i = 0; oldImages != null && i < 49; i++) {
                                        if (oldImages[i] != null && images[i] == null) {
                                            for (int j = 0; j < 1; j++) {
                                                oldImages[i][j] = null;
                                            }
                                            oldImages[i] = null;
                                        }
                                    }
                                    oldImages = null;
                                    for (int i = 0; oldAnimations != null && i < oldAnimations.length; i++) {
                                        if (animationSets[i] == null) {
                                            if (oldAnimations[i] != null) {
                                                oldAnimations[i].release();
                                            }
                                            oldAnimations[i] = null;
                                        }
                                    }
                                    oldAnimations = null;
                                    for (int i = 0; oldScriptTables != null && i < oldScriptTables.length; i++) {
                                        if (scriptTables[i] == null) {
                                            for (int j = 0; oldScriptTables[i] != null && j < oldScriptTables[i].length; j++) {
                                                oldScriptTables[i][j] = null;
                                            }
                                            oldScriptTables[i] = null;
                                        }
                                    }
                                    oldScriptTables = null;
                                    for (int i = 0; oldScriptBodies != null && i < oldScriptBodies.length; i++) {
                                        if (scriptBodies[i] == null) {
                                            oldScriptBodies[i] = null;
                                        }
                                    }
                                    oldScriptBodies = null;
                                    // Every image slot gets a one-element array, so later reads of
                                    // images[i][0] find null instead of failing on a missing row.
                                    for (int i = 0; i < 49; i++) {
                                        if (images[i] == null) {
                                            images[i] = new Image[1];
                                        }
                                    }
                                    recordIndex = 0;
                                }
                                if (chunkIndex < levelEntries.length / 2) {
                                    GameScreen.loadLevelEntry(chunkIndex++);
                                    // The bar is out of 103: 2 per tile step (12 for all six) plus
                                    // up to 90 spread over the chunks. For example, with 4 chunks
                                    // the bar reads 12 + 2 * 90 / 4 = 57 after the second chunk.
                                    GameScreen.drawProgress(2 * loadStep + chunkIndex * 90 / (levelEntries.length / 2), 103, true);
                                    return;
                                }
                                // closeStream and resetState run once, when loadStep moves
                                // from 6 to 7. After that, the blinking prompt waits for any of
                                // the ten inputs.
                                if (chunkIndex == levelEntries.length / 2) {
                                    if (loadStep == 6) {
                                        GameScreen.closeStream();
                                        GameScreen.resetState();
                                        loadStep++;
                                    }
                                    if ((offsets[0]++ & 4) != 0) {
                                        GameScreen.drawText(texts[12], 1, 64, 92, 17);
                                    }
                                    debugStage = 215;
                                    if (inputBuffer[6] >= 0 && inputBuffer[7] >= 0 && inputBuffer[5] >= 0 && inputBuffer[4] >= 0 && inputBuffer[1] >= 0
                                            && inputBuffer[2] >= 0 && inputBuffer[3] >= 0 && inputBuffer[0] >= 0 && inputBuffer[8] >= 0 && inputBuffer[9] >= 0) {
                                        return;
                                    }
                                    hudDirty = 255;
                                    actionPending = false;
                                    // Every track restarts at position 0 with entry 4 at 140.
                                    // Tracks with a negative entry 8 start from the far end
                                    // instead.
                                    for (int track = 0; track < layerCount; track++) {
                                        layers[track][0] = 0;
                                        layers[track][1] = 0;
                                        layers[track][4] = 140;
                                        layers[track][5] = 0;
                                        layers[track][6] = 0;
                                        if (layers[track][8] < 0) {
                                            // A track whose entry 8 is negative starts 13 short of
                                            // its last segment's entry 2. Entry 0 stores that
                                            // times 10 and entry 6 the same value shifted by 8.
                                            // For example, a last value of 113 gives 100, entry 0
                                            // of 1000 and entry 6 of 256000.
                                            int endPos = segments[track][segments[track].length - 1][2] - 13;
                                            layers[track][0] = endPos * 10;
                                            layers[track][1] = 0;
                                            layers[track][4] = 140;
                                            layers[track][5] = 0;
                                            layers[track][6] = endPos * 10 << 8;
                                            int seg;
                                            for (seg = 0; endPos > segments[track][seg][2] && seg != segments[track].length - 1; seg++) {}
                                            layers[track][10] = seg;
                                        }
                                        layers[track][10] = 0;
                                    }
                                    if (player == null) {
                                        player = new Sprite(7);
                                    }
                                    if (enemySprite == null) {
                                        enemySprite = new Sprite(0);
                                    }
                                    if (companionSprite == null) {
                                        companionSprite = new Sprite(0);
                                    }
                                    if (aimActor == null) {
                                        aimActor = new Sprite(0);
                                    }
                                    debugStage = 216;
                                    player.init(0, -3843, 15360, 2, false);
                                    debugStage = 217;
                                    enemySprite.init(1, -3843, 15360, -1, false);
                                    debugStage = 218;
                                    companionSprite.init(2, 2, 10, -1, true);
                                    debugStage = 219;
                                    aimActor.init(3, 6397, 15360, -1, false);
                                    autoPlay = true;
                                    transitionActive = true;
                                    transitionTick = 0;
                                    GameScreen.stopPlayers();
                                    cursor.data = animationSets[1];
                                    cursor.play(8);
                                    // Even chapters start with track 9 and odd chapters with track
                                    // 6.
                                    if ((chapter & 1) == 0) {
                                        soundPlayer.enqueue(9, 1, 100);
                                    } else {
                                        soundPlayer.enqueue(6, 1, 100);
                                    }
                                    gameState = 29;
                                    return;
                                }
                                return;
                            case 29: {
                                if (actionPending) {
                                    // Graphics.translate is cumulative, so translating by minus
                                    // the current offset puts the origin back at (0, 0) before the
                                    // overlay is drawn.
                                    canvasGraphics.translate(-canvasGraphics.getTranslateX(), -canvasGraphics.getTranslateY());
                                    menuIndex = 0;
                                    gameState = 30;
                                    canvasGraphics.setClip(0, 0, 128, 116);
                                    canvasGraphics.setColor(0);
                                    canvasGraphics.fillRect(0, 0, 128, 116);
                                    hudDirty = 255;
                                    return;
                                }
                                int shake;
                                if (shakeLevel >= 0) {
                                    // Horizontal shake that shrinks to nothing. The pattern is +a,
                                    // 0, -a with a = shakeLevel / 3. For example, 14 gives 4, 13
                                    // gives 0, 12 gives -4, 11 gives 3, and so on until 0.
                                    // shakeLevel then drops to -1 and the shake stops.
                                    shake = shakeLevel / 3 * (shakeLevel % 3 - 1);
                                    shakeLevel--;
                                    canvasGraphics.setClip(0, 9, 128, 99);
                                    canvasGraphics.setColor(0);
                                    canvasGraphics.fillRect(0, 9, -1, 99);
                                    canvasGraphics.fillRect(129, 9, -1, 99);
                                } else {
                                    shake = 0;
                                }
                                if (comboTimer > 0) {
                                    comboTimer--;
                                }
                                if (aimProgress > 0) {
                                    aimProgress--;
                                }
                                // mode counts down one per frame. Each time it reaches 1, one
                                // combo is consumed, and reloading 21 spaces these steps 20 frames
                                // apart.
                                if (comboTimer == 1 && comboCount > 0) {
                                    comboCount--;
                                    if (gaugeValue < 0) {
                                        gaugeValue++;
                                        hudDirty |= 2;
                                    }
                                    if (gaugeValue < 0 || comboCount > 0) {
                                        comboTimer = 21;
                                    }
                                }
                                canvasGraphics.setClip(-1, 9, 130, 99);
                                // The shake shifts only the track layers. It must be undone before
                                // the world update, and drawGameWorld receives it as an argument
                                // instead.
                                canvasGraphics.translate(shake, 0);
                                int trackY = 0;
                                for (int track = 0; track < layerCount; track++) {
                                    if (track != 2) {
                                        debugStage = 301 + track + 1;
                                        GameScreen.drawLayer(track, -1, 9 + trackY);
                                        trackY += layers[track][3] * 10;
                                    }
                                }
                                canvasGraphics.translate(-shake, 0);
                                debugStage = 4;
                                GameScreen.updateLevel();
                                debugStage = 5;
                                // The wave advances only when every sprite in group 6 has reached
                                // actions[4]. An empty group never triggers it.
                                if (spriteLists[6] != null) {
                                    int busy = 0;
                                    for (Sprite sprite = spriteLists[6]; sprite != null; sprite = sprite.next) {
                                        if (sprite.action != sprite.actions[4]) {
                                            busy = 1;
                                            break;
                                        }
                                    }
                                    if (busy == 0) {
                                        GameScreen.nextLevel();
                                    }
                                }
                                // updateLevel or nextLevel may switch to level loading (state
                                // 28). In that case the rest of the frame is skipped.
                                if (gameState == 28) {
                                    return;
                                }
                                debugStage = 6;
                                GameScreen.updateBattle();
                                if (spriteLists[2] == null) {
                                    charges = 0;
                                }
                                debugStage = 61;
                                aimActor.update();
                                // Positions are turned into pixels with >> 8 below, so 256 units
                                // make one pixel. Each frame the camera closes a third of the gap
                                // to aimActor. For example, a gap of 3000 moves by 1000, then by
                                // 666.
                                int dx = (aimActor.x - camX) / 3;
                                int dy = (aimActor.y - camY) / 3;
                                camX += dx;
                                camY += dy;
                                debugStage = 62;
                                // Once the step vector is at most 256 long, which is one pixel,
                                // the camera snaps onto the target so it does not creep forever.
                                if (dx * dx + dy * dy <= 65536) {
                                    camX = aimActor.x;
                                    camY = aimActor.y;
                                }
                                debugStage = 63;
                                aimX = (short) (-1 + (camX - aimActor.layer[6] >> 8));
                                debugStage = 64;
                                aimY = (short) (9 + (camY >> 8));
                                debugStage = 7;
                                player.update();
                                enemySprite.update();
                                debugStage = 8;
                                companionSprite.update();
                                for (int group = 0; group < 6; group++) {
                                    debugStage = 9000 + group * 100;
                                    Sprite sprite = spriteLists[group];
                                    debugStage = 9000 + group * 100 + 1;
                                    while (sprite != null) {
                                        debugStage = 9000 + group * 100 + 2;
                                        // The next link is read before unlinkSprite unlinks the
                                        // sprite. Removed sprites go to pool group + 7, so groups
                                        // 0 to 5 use pools 7 to 12 and group 6 uses pool 13.
                                        if (sprite.update()) {
                                            debugStage = 9000 + group * 100 + 3;
                                            Sprite removed = sprite;
                                            sprite = sprite.next;
                                            GameScreen.unlinkSprite(group, removed);
                                            debugStage = 9000 + group * 100 + 4;
                                            GameScreen.pushSprite(group + 7, removed);
                                            debugStage = 9000 + group * 10 + 5;
                                            continue;
                                        }
                                        debugStage = 9000 + group * 100 + 9;
                                        sprite = sprite.next;
                                    }
                                }
                                if (cursorSprite != null) {
                                    cursorSprite.update();
                                }
                                debugStage = 10;
                                Sprite sprite = spriteLists[6];
                                while (sprite != null) {
                                    // cursorSprite was already updated above. It is skipped here
                                    // so it updates only once per frame.
                                    if (sprite == cursorSprite) {
                                        sprite = sprite.next;
                                        continue;
                                    }
                                    if (sprite.update()) {
                                        Sprite removed = sprite;
                                        sprite = sprite.next;
                                        GameScreen.unlinkSprite(6, removed);
                                        GameScreen.pushSprite(13, removed);
                                        continue;
                                    }
                                    sprite = sprite.next;
                                }
                                canvasGraphics.setClip(-1, 9, 130, 99);
                                GameScreen.drawGameWorld(shake);
                                debugStage = 24;
                                if (!autoPlay) {
                                    GameScreen.updateLayers();
                                } else {
                                    // updateLayers runs with setScrollSpeed(0). Afterwards setScrollSpeed gets
                                    // entry 7 of the player's stats divided by 10.
                                    int speed = layers[mainLayer][7] / 10;
                                    GameScreen.setScrollSpeed(0);
                                    GameScreen.updateLayers();
                                    GameScreen.setScrollSpeed(speed);
                                }
                                debugStage = 25;
                                if (cooldown > 0) {
                                    cooldown--;
                                }
                                // The clock runs only outside autoPlay. When it is 0 or less, play
                                // ends through state 35.
                                if (timeLeft > 0) {
                                    if (!autoPlay) {
                                        timeLeft--;
                                        stageTicks++;
                                    }
                                    // Input 8 opens the pause menu, with actionPending set so the
                                    // scene is redrawn behind it.
                                    if (inputBuffer[8] < 0 && gameState == 29) {
                                        menuIndex = 0;
                                        actionPending = true;
                                        gameState = 30;
                                    }
                                    // Unlike the other inputs, entry 3 counts as pressed when
                                    // positive. It is consumed even when no bomb can be used.
                                    if (inputBuffer[3] > 0) {
                                        // A bomb needs bombCount above 0, no autoPlay and
                                        // transitionActive clear. Using one sets transitionActive, and stage
                                        // start also sets it.
                                        if (bombCount > 0 && !autoPlay && !transitionActive) {
                                            GameScreen.stopPlayers();
                                            soundPlayer.enqueue(9, 1, 100);
                                            bombCount--;
                                            transitionActive = true;
                                            hudDirty |= 0x10;
                                            shakeLevel = 14;
                                        }
                                        inputBuffer[3] = 0;
                                        return;
                                    }
                                    return;
                                }
                                gameState = 35;
                                return;
                            }
                            case 33:
                                offsets[0] = -27;
                                dialogPage = 0;
                                waitTicks = 0;
                                portrait.data = animationSets[portraitAnim];
                                portrait.play(portraitSequence);
                                gameState = 34;
                                return;
                            case 35:
                                offsets[3] = 0;
                                gameState = 36;
                                soundPlayer.enqueue(5, 1, 100);
                                return;
                            case 37:
                                // Continue screen. offsets[0] counts down from 9, one step per 10
                                // frames, and the game ends at state 43 when it goes below 0.
                                // livesLeft is the number of continues left.
                                offsets[0] = 9;
                                waitTicks = 10;
                                menuIndex = 0;
                                if (livesLeft > 0) {
                                    gameState = 38;
                                    return;
                                }
                                gameState = 43;
                                return;
                            case 38: {
                                canvasGraphics.setClip(0, 0, 128, 116);
                                canvasGraphics.setColor(0);
                                canvasGraphics.fillRect(0, 0, 128, 116);
                                GameScreen.drawString("|", 1, 124, 112, 40);
                                GameScreen.drawText(texts[64], 0, 64, 28, 3);
                                // waitTicks is 9 only on the first frame after each reset to 10, so
                                // the white square flashes once per count.
                                if (waitTicks == 9) {
                                    canvasGraphics.setColor(16777215);
                                    canvasGraphics.fillRect(58, 38, 14, 14);
                                }
                                GameScreen.drawString(String.valueOf(offsets[0]), 0, 64, 43, 3);
                                if (menuIndex == 0) {
                                    GameScreen.drawString("> " + new String(texts[14]) + " <", 0, 64, 46 + fontMetrics[0][1], 17);
                                    GameScreen.drawText(texts[15], 0, 64, 40 + (6 + fontMetrics[0][1]) * 2, 17);
                                } else {
                                    GameScreen.drawText(texts[14], 0, 64, 46 + fontMetrics[0][1], 17);
                                    GameScreen.drawString("> " + new String(texts[15]) + " <", 0, 64, 40 + (6 + fontMetrics[0][1]) * 2, 17);
                                }
                                GameScreen.drawString(new String(texts[65]) + livesLeft, 1, 64,
                                        112, 33);
                                if (waitTicks <= 0) {
                                    offsets[0]--;
                                    waitTicks = 10;
                                    if (offsets[0] < 0) {
                                        GameScreen.stopPlayers();
                                        gameState = 43;
                                        livesLeft = 0;
                                        return;
                                    }
                                }
                                // Accepting with continues left spends one and restarts the stage.
                                // Without any, each accept just speeds up the countdown.
                                if (GameScreen.getInputDirection(2) > 0) {
                                    GameScreen.stopPlayers();
                                    if (menuIndex == 0) {
                                        if (livesLeft > 0) {
                                            livesLeft--;
                                            GameScreen.restartStage();
                                            return;
                                        }
                                        offsets[0]--;
                                        if (offsets[0] < 0) {
                                            gameState = 43;
                                            livesLeft = 0;
                                            return;
                                        }
                                        return;
                                    }
                                    gameState = 43;
                                    return;
                                }
                                return;
                            }
                            case 39:
                                offsets[0] = 0;
                                offsets[2] = 0;
                                hudDirty |= 4;
                                GameScreen.computeBonus();
                                gameState = 40;
                                return;
                            case 41:
                                offsets[0] = 0;
                                soundPlayer.enqueue(8, 1, 100);
                                gameState = 42;
                                return;
                            case 43: {
                                // Only a score at least equal to the lowest of the ten entries
                                // reaches name entry.
                                if (currentScore >= highScores[9]) {
                                    gameState = 50;
                                    return;
                                }
                                chapter = 0;
                                GameScreen.saveState(true, false);
                                // No break: state 44 runs in the same frame.
                                gameState = 44;
                            }
                            case 44:
                                loadStep = 0;
                                gameState = 23;
                                GameScreen.clearLevel(true);
                                return;
                            case 45: {
                                // Falls through into state 46 in the same frame after resetting
                                // chapter, setting maxLevel to 25 and saving.
                                gameState = 46;
                                loadStep = -1;
                                waitTicks = 50;
                                soundPlayer.enqueue(4, -1, 100);
                                GameScreen.createScrollBuffer(49);
                                chapter = 0;
                                maxLevel = 25;
                                GameScreen.saveState(true, false);
                            }
                            case 46: {
                                if (loadStep == -1) {
                                    canvasGraphics.setClip(0, 0, 128, 116);
                                    canvasGraphics.setColor(0);
                                    canvasGraphics.fillRect(0, 0, 128, 116);
                                    GameScreen.drawText(texts[69], fontId, 64, 58, 3);
                                    if (waitTicks >= 0 && inputBuffer[1] >= 0 && inputBuffer[8] >= 0) {
                                        return;
                                    }
                                    canvasGraphics.setClip(0, 0, 128, 116);
                                    canvasGraphics.setColor(0);
                                    canvasGraphics.fillRect(0, 0, 128, 116);
                                    loadStep++;
                                    if (texts != null) {
                                        for (int i = 0; i < texts.length; i++) {
                                            texts[i] = null;
                                        }
                                    }
                                    texts = null;
                                    texts = GameScreen.readTableEx(1);
                                    GameScreen.drawText(texts[81], fontId, 64, 2, 17);
                                    return;
                                }
                                if (actionPending) {
                                    canvasGraphics.setColor(0);
                                    canvasGraphics.fillRect(0, 0, 128, 55);
                                    GameScreen.drawText(texts[81], fontId, 64, 2, 17);
                                    actionPending = false;
                                }
                                canvasGraphics.setColor(0);
                                canvasGraphics.fillRect(0, 55, 128, 61);
                                GameScreen.drawMessagePanel(80, false);
                                // The screen is left on input 8 or when updateScrollBuffer reports it is
                                // done.
                                boolean done = GameScreen.updateScrollBuffer(true, 0);
                                if (inputBuffer[8] >= 0 && !done) {
                                    return;
                                }
                                if (texts != null) {
                                    for (int i = 0; i < texts.length; i++) {
                                        texts[i] = null;
                                    }
                                }
                                texts = null;
                                texts = GameScreen.readTableEx(2);
                                if (!done) {
                                    bufferGraphics = null;
                                    layerBuffers[0] = null;
                                    layerBuffers = null;
                                    bufferRows = null;
                                    bufferRow = null;
                                }
                                gameState = 43;
                                System.gc();
                                return;
                            }
                            case 47:
                                loadStep = 0;
                                offsets[0] = -1;
                                offsets[1] = -1;
                                offsets[2] = 0;
                                // Outside this screen, bonus holds the running score. Here it is
                                // parked in savedScore while bonus is rebuilt as this stage's
                                // bonus alone. Leaving the screen adds the two back together.
                                savedScore = currentScore;
                                currentScore = 0;
                                flashTimer = 20;
                                gameState = 48;
                                actionPending = true;
                                // Falls through into state 48 in the same frame, with
                                // actionPending set for the first full draw.
                                soundPlayer.enqueue(7, 1, 100);
                            case 48:
                                if (inputBuffer[9] < 0) {
                                    menuIndex = 1;
                                    gameState = 49;
                                    return;
                                }
                                if (actionPending) {
                                    soundPlayer.enqueue(7, 1, 100);
                                    canvasGraphics.setClip(0, 0, 128, 116);
                                    canvasGraphics.setColor(0);
                                    canvasGraphics.fillRect(0, 0, 128, 116);
                                    GameScreen.drawMessagePanel(4, true);
                                    GameScreen.drawMessagePanel(16, false);
                                    int enemyRating;
                                    if (stats[6] > 0) {
                                        // Rating from 0 to 10 for stats[5] out of stats[6]. The
                                        // shortfall is rounded down, so 7 of 10 gives 7 and 7 of 9
                                        // gives 10 - 20 / 9 = 8. Each point is worth 100.
                                        enemyRating = 10 - (stats[6] - stats[5]) * 10 / stats[6];
                                    } else {
                                        enemyRating = 0;
                                    }
                                    short pickupRating;
                                    if (stats[3] > 0) {
                                        // Same rating for stats[2] out of stats[3], worth 500 per
                                        // point.
                                        pickupRating = (short) (10 - (stats[3] - stats[2]) * 10 / stats[3]);
                                    } else {
                                        pickupRating = 0;
                                    }
                                    int timeRating;
                                    // stats[0] below 100 gives 20. From 100 to 2000 it falls
                                    // linearly, so 1000 gives 10000 / 1000... that is, (2000 -
                                    // 1000) * 20 / 2000 + 1 = 11. Above 2000 it gives 0. Each
                                    // point is worth 100.
                                    if (stats[0] <= 2000) {
                                        if (stats[0] < 100) {
                                            timeRating = 20;
                                        } else {
                                            timeRating = (2000 - stats[0]) * 20 / 2000 + 1;
                                        }
                                    } else {
                                        timeRating = 0;
                                    }
                                    currentScore = 0;
                                    offsets[2] = 0;
                                    if (stats[6] > 0) {
                                        currentScore += enemyRating * 100;
                                        offsets[2] += enemyRating;
                                    }
                                    currentScore += stats[4] * 50;
                                    if (stats[3] > 0) {
                                        currentScore += pickupRating * 500;
                                        offsets[2] += pickupRating;
                                    }
                                    currentScore += stats[1] * 100;
                                    offsets[2] += (short) (stats[1] / 5);
                                    if (stats[0] < 2000) {
                                        currentScore += timeRating * 100;
                                    }
                                    // offsets[2] sums the rating points, and the text shown is
                                    // texts[55 + offsets[0]], capped at index 61. For
                                    // example, 20 points gives (20 - 3) / 3 = 5, which is text 60.
                                    // 30 points gives 9, which is capped to 6.
                                    offsets[0] = (short) ((offsets[2] > 3 ? offsets[2] - 3 : (int) offsets[2]) / 3 < 6
                                            ? (offsets[2] > 3 ? offsets[2] - 3 : (int) offsets[2]) / 3 : 6);
                                    GameScreen.drawText(texts[47], 0, 64, 5, 17);
                                    if (finishedFlag == 0) {
                                        GameScreen.drawText(texts[48], 1, 1, 20, 20);
                                        GameScreen.drawString(stats[5] + "/" + stats[6], 1,
                                                77, 20, 20);
                                        GameScreen.drawString(String.valueOf(enemyRating * 100), 1, 127, 20, 24);
                                        GameScreen.drawText(texts[49], 1, 1, 29, 20);
                                        GameScreen.drawString("+" + stats[4], 1, 77,
                                                29, 20);
                                        GameScreen.drawString(String.valueOf(stats[4] * 50), 1, 127, 29,
                                                24);
                                        GameScreen.drawText(texts[50], 1, 1, 38, 20);
                                        GameScreen.drawString(stats[2] + "/" + stats[3], 1,
                                                77, 38, 20);
                                        GameScreen.drawString(String.valueOf(pickupRating * 500), 1, 127, 38, 24);
                                        GameScreen.drawText(texts[51], 1, 1, 47, 20);
                                        GameScreen.drawString(String.valueOf(stats[1]), 1, 77, 47, 20);
                                        GameScreen.drawString(String.valueOf(stats[1] * 100), 1, 127, 47,
                                                24);
                                        GameScreen.drawText(texts[52], 1, 1, 56, 20);
                                        GameScreen.drawString(String.valueOf(stats[0]), 1, 77, 56, 20);
                                        GameScreen.drawString(String.valueOf(timeRating * 100), 1, 127, 56, 24);
                                        GameScreen.drawText(texts[53], 1, 1, 74, 20);
                                        GameScreen.drawString(String.valueOf(currentScore), 1, 127, 74, 24);
                                    } else {
                                        GameScreen.drawText(GameScreen.fitText(texts[55 + offsets[0]], 0, 118, -1), 0, 64, 58, 3);
                                        System.out.println("1");
                                    }
                                    if (reopenDialog) {
                                        actionPending = true;
                                        visibilityState = 0;
                                        reopenDialog = false;
                                        gameState = 49;
                                        return;
                                    }
                                }
                                // flashTimer starts at 20, so the second confirm is accepted only
                                // after about 21 frames.
                                if (flashTimer >= 0) {
                                    flashTimer--;
                                }
                                if (inputBuffer[1] < 0 || inputBuffer[8] < 0) {
                                    // The first confirm replaces the score table with the rating
                                    // text. A later one, after flashTimer has run out, leaves the
                                    // screen.
                                    if (finishedFlag == 0) {
                                        finishedFlag = 1;
                                        canvasGraphics.setClip(0, 0, 128, 116);
                                        canvasGraphics.setColor(0);
                                        canvasGraphics.fillRect(0, 0, 128, 116);
                                        GameScreen.drawMessagePanel(4, true);
                                        GameScreen.drawMessagePanel(16, false);
                                        GameScreen.drawText(texts[47], 0, 64, 10, 17);
                                        GameScreen.drawText(GameScreen.fitText(texts[55 + offsets[0]], 0, 118, -1), 0, 64, 58, 3);
                                        System.out.println("3");
                                        if (reopenDialog) {
                                            actionPending = true;
                                            visibilityState = 0;
                                            reopenDialog = false;
                                            gameState = 49;
                                            return;
                                        }
                                    } else if (flashTimer < 0) {
                                        finishedFlag = 0;
                                        loadStep = 1;
                                        chunkIndex = 0;
                                        visibilityState = 0;
                                        gameState = 24;
                                        GameScreen.stopPlayers();
                                        GameScreen.drawBackground(true);
                                        // Adds the stage bonus back onto the parked score, so
                                        // bonus again holds the running total.
                                        savedScore += currentScore;
                                        currentScore = savedScore;
                                        if (chapter >= 26) {
                                            player.init(0, -2, 6, -1, true);
                                            player.anim.play(12);
                                            enemySprite.init(1, -2, 6, -1, true);
                                            enemySprite.anim.play(14);
                                            companionSprite.init(2, 2, 10, -1, true);
                                            companionSprite.anim.play(0);
                                            player.priority = 30;
                                            enemySprite.priority = 30;
                                            companionSprite.priority = 30;
                                            GameScreen.clearLevel(true);
                                            return;
                                        }
                                        GameScreen.clearLevel(false);
                                        return;
                                    }
                                }
                                actionPending = false;
                                return;
                            case 49: {
                                // A positive visibilityState, set outside this method, abandons the
                                // dialog. The result screen is redrawn with reopenDialog set, and
                                // that reopens this dialog on its next full redraw.
                                if (visibilityState > 0) {
                                    actionPending = true;
                                    visibilityState = 0;
                                    reopenDialog = true;
                                    waitTicks = 0;
                                    gameState = 48;
                                    offsets[0] = 1;
                                    return;
                                }
                                if (GameScreen.getInputDirection(2) > 0) {
                                    if (menuIndex == 0) {
                                        loadStep = 0;
                                        savedScore += currentScore;
                                        currentScore = savedScore;
                                        gameState = 23;
                                        GameScreen.clearLevel(true);
                                        GameScreen.saveState(true, false);
                                    } else {
                                        actionPending = true;
                                        gameState = 48;
                                        offsets[1] = -1;
                                    }
                                    GameScreen.clearKeys();
                                    return;
                                }
                                if (actionPending) {
                                    menuIndex = 1;
                                    actionPending = false;
                                }
                                canvasGraphics.setClip(4, 26, 121, 66);
                                canvasGraphics.setColor(0);
                                canvasGraphics.fillRect(4, 26, 120, 65);
                                canvasGraphics.setColor(16777215);
                                canvasGraphics.drawRect(4, 26, 120, 65);
                                GameScreen.drawText(texts[13], 0, 64, 33, 17);
                                for (int i = 0; i < 2; i++) {
                                    GameScreen.drawText(texts[14 + i], 0, 64, 33 + (i + 2) * (fontMetrics[0][1] + 1), 17);
                                }
                                GameScreen.drawString("> ", 0, 48, 33 + (menuIndex + 2) * (fontMetrics[0][1] + 1), 24);
                                return;
                            }
                            case 50:
                                offsets[2] = 0;
                                offsets[0] = 0;
                                // highScores is kept in descending order. A score equal to an
                                // existing entry is placed above it.
                                while (offsets[0] < 10 && currentScore < highScores[offsets[0]]) {
                                    offsets[0]++;
                                }
                                if (offsets[0] >= 10) {
                                    loadStep = 0;
                                    gameState = 44;
                                    return;
                                }
                                // Shift the lower entries down one place; the tenth entry is
                                // dropped. The new entry starts with the name AAA.
                                for (int i = 9; i > offsets[0]; i--) {
                                    highScores[i] = highScores[i - 1];
                                    highScoreNames[i][0] = highScoreNames[i - 1][0];
                                    highScoreNames[i][1] = highScoreNames[i - 1][1];
                                    highScoreNames[i][2] = highScoreNames[i - 1][2];
                                }
                                highScoreNames[offsets[0]][0] = 'A';
                                highScoreNames[offsets[0]][1] = 'A';
                                highScoreNames[offsets[0]][2] = 'A';
                                highScores[offsets[0]] = currentScore;
                                actionPending = true;
                                // Falls through into state 51 in the same frame.
                                gameState = 51;
                            case 51:
                                // The whole table is redrawn on the first frame and once more when
                                // offsets[2] reaches 3, so the finished name is shown. Bumping to
                                // 4 stops repeats.
                                if (actionPending || offsets[2] == 3) {
                                    canvasGraphics.setClip(0, 0, 128, 116);
                                    canvasGraphics.setColor(0);
                                    canvasGraphics.fillRect(0, 0, 128, 116);
                                    GameScreen.drawString("|", 1, 124, 114, 40);
                                    GameScreen.drawText(texts[23], 0, 64, 0, 17);
                                    for (int i = 0; i < 10; i++) {
                                        GameScreen.drawString((i + 1) + ":", fontId,
                                                25, 14 + i * (fontMetrics[fontId][1] + 0), 24);
                                        // While a letter is being chosen, the edited row's name is
                                        // skipped because it is drawn separately below.
                                        if (i != offsets[0] || offsets[2] > 2) {
                                            textBuffer[0] = (byte) highScoreNames[i][0];
                                            textBuffer[1] = (byte) highScoreNames[i][1];
                                            textBuffer[2] = (byte) highScoreNames[i][2];
                                            textBuffer[3] = 0;
                                            GameScreen.drawText(textBuffer, fontId, 28, 14 + i * (fontMetrics[fontId][1] + 0), 20);
                                        }
                                        GameScreen.drawString(highScores[i] + " ", fontId,
                                                118, 14 + i * (fontMetrics[fontId][1] + 0), 24);
                                        GameScreen.drawString("", 1, 128, 14 + i * (fontMetrics[fontId][1] + 0), 24);
                                    }
                                    actionPending = false;
                                    if (offsets[2] == 3) {
                                        offsets[2]++;
                                    }
                                }
                                if (offsets[2] <= 2) {
                                    // Clear three character cells plus two pixels so the edited
                                    // letters can be redrawn without leftovers. fontMetrics[f][3]
                                    // serves as the cell width and fontMetrics[f][1] as the line
                                    // height.
                                    canvasGraphics.setClip(28, 14 + offsets[0] * (fontMetrics[fontId][1] + 0), 3 * fontMetrics[fontId][3], fontMetrics[fontId][1] + 0 + 2);
                                    canvasGraphics.setColor(0);
                                    canvasGraphics.fillRect(28, 14 + offsets[0] * (fontMetrics[fontId][1] + 0), 3 * fontMetrics[fontId][3], fontMetrics[fontId][1] + 0 + 2);
                                    GameScreen.drawString(String.valueOf(highScoreNames[offsets[0]][0]), fontId, 28,
                                            14 + offsets[0] * (fontMetrics[fontId][1] + 0), 20);
                                    GameScreen.drawString(String.valueOf(highScoreNames[offsets[0]][1]), fontId,
                                            28 + fontMetrics[fontId][3], 14 + offsets[0] * (fontMetrics[fontId][1] + 0), 20);
                                    GameScreen.drawString(String.valueOf(highScoreNames[offsets[0]][2]), fontId,
                                            28 + fontMetrics[fontId][3] * 2, 14 + offsets[0] * (fontMetrics[fontId][1] + 0), 20);
                                    // The underscore sits 5 pixels lower, under the letter at
                                    // position offsets[2].
                                    GameScreen.drawString("_", fontId, 28 + offsets[2] * fontMetrics[fontId][3], 19 + offsets[0] * (fontMetrics[fontId][1] + 0), 20);
                                }
                                if (inputBuffer[5] < 0 && offsets[2] > 0) {
                                    offsets[2]--;
                                    return;
                                }
                                if (inputBuffer[4] < 0 && offsets[2] < 2) {
                                    offsets[2]++;
                                    return;
                                }
                                // Letters cycle through A-Z, space and 0-9.
                                if (inputBuffer[6] < 0) {
                                    if (highScoreNames[offsets[0]][offsets[2]] == 'A') {
                                        highScoreNames[offsets[0]][offsets[2]] = '9';
                                        return;
                                    }
                                    if (highScoreNames[offsets[0]][offsets[2]] == ' ') {
                                        highScoreNames[offsets[0]][offsets[2]] = 'Z';
                                        return;
                                    }
                                    if (highScoreNames[offsets[0]][offsets[2]] == '0') {
                                        highScoreNames[offsets[0]][offsets[2]] = ' ';
                                        return;
                                    }
                                    highScoreNames[offsets[0]][offsets[2]]--;
                                    return;
                                }
                                if (inputBuffer[7] < 0) {
                                    if (highScoreNames[offsets[0]][offsets[2]] == 'Z') {
                                        highScoreNames[offsets[0]][offsets[2]] = ' ';
                                        return;
                                    }
                                    if (highScoreNames[offsets[0]][offsets[2]] == ' ') {
                                        highScoreNames[offsets[0]][offsets[2]] = '0';
                                        return;
                                    }
                                    if (highScoreNames[offsets[0]][offsets[2]] == '9') {
                                        highScoreNames[offsets[0]][offsets[2]] = 'A';
                                        return;
                                    }
                                    highScoreNames[offsets[0]][offsets[2]]++;
                                    return;
                                }
                                if (inputBuffer[1] >= 0 && inputBuffer[8] >= 0 && inputBuffer[9] >= 0) {
                                    return;
                                }
                                // Confirm moves to the next letter. Past the third, offsets[2] is
                                // 3 and the name is complete. The 10-frame countdown makes the
                                // final confirm wait before it saves.
                                if (offsets[2] <= 2) {
                                    offsets[2]++;
                                    waitTicks = 10;
                                    return;
                                }
                                // The table is saved and then reloaded from storage before
                                // returning to the menu reload.
                                if (waitTicks < 0) {
                                    gameState = 44;
                                    loadStep = 0;
                                    GameScreen.saveState(true, false);
                                    GameScreen.loadState();
                                }
                                return;
                            case 52:
                                menuIndex = 1;
                                // Falls through into state 53 in the same frame.
                                gameState = 53;
                            case 53: {
                                if (actionPending) {
                                    menuIndex = 1;
                                    actionPending = false;
                                }
                                int input;
                                if ((input = GameScreen.getInputDirection(2)) > 0) {
                                    if (menuIndex == 0) {
                                        gameState = -1;
                                        return;
                                    }
                                    soundPlayer.enqueue(1, 1, 100);
                                    gameState = 7;
                                    menuIndex = 0;
                                    return;
                                }
                                if (input < 0) {
                                    soundPlayer.enqueue(1, 1, 100);
                                    gameState = 7;
                                    menuIndex = 0;
                                    return;
                                }
                                GameScreen.drawScrollBackground(true);
                                GameScreen.drawText(texts[38], 0, 64, 40, 17);
                                if (menuIndex == 0 && (offsets[0] & 4) != 0) {
                                    fontPlayer.highlight = 1;
                                } else {
                                    fontPlayer.highlight = 0;
                                }
                                GameScreen.drawText(texts[31], 0, 64, 40 + (fontMetrics[0][1] + 6) * 2, 17);
                                if (menuIndex == 1 && (offsets[0] & 4) != 0) {
                                    fontPlayer.highlight = 1;
                                } else {
                                    fontPlayer.highlight = 0;
                                }
                                GameScreen.drawText(texts[32], 0, 64, 40 + (fontMetrics[0][1] + 6) * 3, 17);
                                fontPlayer.highlight = 0;
                                GameScreen.drawMessagePanel(33, false);
                                return;
                            }
                            default:
                                return;
                        }
                        // Continue or new game prompt.
                        if (actionPending) {
                            menuIndex = 0;
                        }
                        actionPending = false;
                        int input;
                        if ((input = GameScreen.getInputDirection(2)) > 0) {
                            if (menuIndex == 0) {
                                gameState = 17;
                                menuIndex = 1;
                                return;
                            }
                            loadStep = 0;
                            chunkIndex = 0;
                            gameState = 27;
                            return;
                        }
                        if (input < 0) {
                            gameState = 6;
                            return;
                        }
                        GameScreen.drawScrollBackground(true);
                        if (menuIndex == 0) {
                            fontPlayer.highlight = 1;
                        } else {
                            fontPlayer.highlight = 0;
                        }
                        GameScreen.drawText(texts[20], 0, 64, 40, 17);
                        if (menuIndex == 1) {
                            fontPlayer.highlight = 1;
                        } else {
                            fontPlayer.highlight = 0;
                        }
                        GameScreen.drawText(texts[21], 0, 64, 40 + (fontMetrics[0][1] + 6), 17);
                        fontPlayer.highlight = 0;
                        GameScreen.drawMessagePanel(33, false);
                        GameScreen.drawMessagePanel(29, true);
                        return;
                    }
                    // Help text screen.
                    GameScreen.drawScrollBackground(true);
                    // When the help text finishes, the menu texts are restored and the menu is set
                    // up again.
                    if (GameScreen.updateScrollBuffer(false, 0)) {
                        gameState = 6;
                        GameScreen.stopPlayers();
                        if (texts != null) {
                            for (int i = 0; i < texts.length; i++) {
                                texts[i] = null;
                            }
                        }
                        texts = null;
                        texts = GameScreen.readTableEx(0);
                        GameScreen.stopPlayers();
                        return;
                    }
                    GameScreen.drawMessagePanel(79, true);
                    if (inputBuffer[9] < 0) {
                        GameScreen.stopPlayers();
                        soundPlayer.enqueue(1, 1, 100);
                        gameState = 6;
                        if (texts != null) {
                            for (int i = 0; i < texts.length; i++) {
                                texts[i] = null;
                            }
                        }
                        texts = null;
                        texts = GameScreen.readTableEx(0);
                        bufferGraphics = null;
                        layerBuffers[0] = null;
                        layerBuffers = null;
                        bufferRows = null;
                        bufferRow = null;
                        System.gc();
                        return;
                    }
                    return;
                }
                // Options screen.
                GameScreen.drawScrollBackground(false);
                fontPlayer.highlight = 1;
                GameScreen.drawText(texts[4], 0, 64, 19, 17);
                fontPlayer.highlight = 0;
                for (int i = 0; i < 4; i++) {
                    canvasGraphics.drawImage(images[41][0], 64, 53 + i * (fontMetrics[fontId][1] + 4), Graphics.TOP | Graphics.HCENTER);
                    GameScreen.drawText(texts[7 + i], fontId, 8, 53 + (i * (fontMetrics[fontId][1] + 4) + 1), 20);
                }
                GameScreen.drawText(texts[11 + currentDifficulty], fontId, 120, 53 + (0 * (fontMetrics[fontId][1] + 4) + 1), 24);
                GameScreen.drawString("< " + maxLives + " >", fontId, 120,
                        53 + (1 * (fontMetrics[fontId][1] + 4) + 1), 24);
                // Volumes 0, 25, 50 and 75 select texts 16 to 19.
                GameScreen.drawText(texts[16 + sfxVolume / 25], fontId, 120, 53 + (2 * (fontMetrics[fontId][1] + 4) + 1), 24);
                GameScreen.drawText(texts[vibrationOn ? 14 : 15], fontId, 120, 53 + 3 * (fontMetrics[fontId][1] + 4) + 1, 24);
                if ((offsets[0] & 4) != 0) {
                    fontPlayer.highlight = 1;
                    switch (menuIndex) {
                        case 0:
                            GameScreen.drawText(texts[11 + currentDifficulty], fontId, 120, 53 + (0 * (fontMetrics[fontId][1] + 4) + 1), 24);
                            break;
                        case 1:
                            GameScreen.drawString("< " + maxLives + " >", fontId, 120,
                                    53 + (1 * (fontMetrics[fontId][1] + 4) + 1), 24);
                            break;
                        case 2:
                            GameScreen.drawText(texts[16 + sfxVolume / 25], fontId, 120, 53 + (2 * (fontMetrics[fontId][1] + 4) + 1), 24);
                            break;
                        case 3:
                            GameScreen.drawText(texts[vibrationOn ? 14 : 15], fontId, 120, 53 + 3 * (fontMetrics[fontId][1] + 4) + 1, 24);
                            break;
                        default:
                            break;
                    }
                    fontPlayer.highlight = 0;
                }
                GameScreen.drawMessagePanel(29, true);
                GameScreen.drawMessagePanel(33, false);
                int input;
                if ((input = GameScreen.getInputDirection(4)) < 0) {
                    soundPlayer.enqueue(1, 1, 100);
                    gameState = 6;
                    menuIndex = 0;
                    GameScreen.saveState(true, false);
                    return;
                }
                // With no confirm and neither left nor right, nothing changes. Confirm acts like
                // right for every entry.
                if (input <= 0 && inputBuffer[5] >= 0 && inputBuffer[4] >= 0) {
                    return;
                }
                switch (menuIndex) {
                    case 0:
                        if (inputBuffer[5] < 0) {
                            // difficulty cycles through 0 to 2 in both directions.
                            currentDifficulty = (byte) (currentDifficulty == 0 ? 2 : currentDifficulty - 1);
                            break;
                        }
                        currentDifficulty = (byte) (currentDifficulty == 2 ? 0 : currentDifficulty + 1);
                        break;
                    case 1:
                        if (inputBuffer[5] < 0) {
                            // Left cycles 3 to 8 to 5 to 3. Right cycles 3 to 5 to 8 to 3. Any
                            // other value becomes 5 or 3.
                            maxLives = (byte) (maxLives == 3 ? 8 : maxLives == 5 ? 3 : 5);
                            break;
                        }
                        maxLives = (byte) (maxLives == 3 ? 5 : maxLives == 5 ? 8 : 3);
                        break;
                    case 2:
                        if (inputBuffer[5] < 0) {
                            // The volume moves in steps of 25 between 0 and 75. Reaching 0
                            // switches music off and stops the players. musicVolume follows the
                            // volume and musicOn follows sfxEnabled.
                            sfxVolume -= 25;
                            if (sfxVolume <= 0) {
                                sfxVolume = 0;
                                sfxEnabled = false;
                                GameScreen.stopPlayers();
                            }
                            musicVolume = sfxVolume;
                            musicOn = sfxEnabled;
                            break;
                        }
                        sfxEnabled = true;
                        sfxVolume += 25;
                        if (sfxVolume >= 75) {
                            sfxVolume = 75;
                        }
                        musicVolume = sfxVolume;
                        musicOn = sfxEnabled;
                        break;
                    case 3:
                        vibrationOn = !vibrationOn;
                        if (vibrationOn) {
                            GameScreen.vibrate(500);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            // Main menu, after the logo has slid into place.
            if (offsets[3] > 20) {
                offsets[3] -= 2;
                GameScreen.drawScrollBackground(false);
                canvasGraphics.drawImage(images[40][0], 64, offsets[3], Graphics.TOP | Graphics.HCENTER);
                byte savedHighlight = fontPlayer.highlight;
                fontPlayer.highlight = 1;
                if (infoLine != null) {
                    GameScreen.drawString(infoLine, fontId, 64, offsets[3] + images[40][0].getHeight() - 3, 17);
                }
                if (inputBuffer[6] < 0 || inputBuffer[7] < 0 || inputBuffer[5] < 0 || inputBuffer[4] < 0 || inputBuffer[1] < 0 || inputBuffer[2] < 0 || inputBuffer[3] < 0
                        || inputBuffer[0] < 0) {
                    offsets[3] = 19;
                }
                fontPlayer.highlight = savedHighlight;
                return;
            }
            GameScreen.drawScrollBackground(true);
            for (int i = 0; i < 6; i++) {
                if (i == menuIndex && (offsets[0] & 4) != 0) {
                    fontPlayer.highlight = 1;
                } else {
                    fontPlayer.highlight = 0;
                }
                canvasGraphics.drawImage(images[41][0], 64, 38 + i * (fontMetrics[0][1] + 2), Graphics.TOP | Graphics.HCENTER);
                GameScreen.drawText(texts[1 + i], 0, 64, 38 + (i * (fontMetrics[0][1] + 2) + 1), 17);
            }
            fontPlayer.highlight = 0;
            GameScreen.drawMessagePanel(33, false);
            // 400 is Player.STARTED. The menu track restarts when none of the first three players
            // is playing.
            if (musicPlayers[2].getState() != Player.STARTED && musicPlayers[1].getState() != Player.STARTED && musicPlayers[0].getState() != Player.STARTED) {
                GameScreen.stopPlayers();
                soundPlayer.enqueue(0, 1, 100);
            }
            if (GameScreen.getInputDirection(6) > 0) {
                soundPlayer.enqueue(2, 1, 100);
                switch (menuIndex) {
                    case 0:
                        gameState = 15;
                        break;
                    case 1:
                        gameState = 13;
                        break;
                    case 2:
                        offsets[3] = 0;
                        gameState = 10;
                        break;
                    case 3:
                        gameState = 8;
                        break;
                    case 4:
                        gameState = 11;
                        break;
                    case 5:
                        gameState = 52;
                        break;
                    default:
                        break;
                }
                return;
            }
            return;
        }
        // Title screen.
        GameScreen.drawScrollBackground(true);
        if (infoLine == null) {
            infoLine = new String(texts[37]);
        }
        if ((offsets[0] & 4) != 0) {
            fontPlayer.highlight = 1;
        } else {
            fontPlayer.highlight = 0;
        }
        GameScreen.drawText(texts[36], fontId, 64, 87, 3);
        byte savedHighlight = fontPlayer.highlight;
        fontPlayer.highlight = 1;
        GameScreen.drawString(infoLine, fontId, 64, 43 + images[40][0].getHeight() / 2 - 3, 17);
        fontPlayer.highlight = savedHighlight;
        // 400 is Player.STARTED. The title track restarts once the first player stops.
        if (musicPlayers[0].getState() != Player.STARTED) {
            GameScreen.stopPlayers();
            soundPlayer.enqueue(0, 1, 100);
        }
        if (inputBuffer[6] < 0 || inputBuffer[7] < 0 || inputBuffer[5] < 0 || inputBuffer[4] < 0 || inputBuffer[1] < 0 || inputBuffer[2] < 0 || inputBuffer[3] < 0 || inputBuffer[0] < 0
                || inputBuffer[8] < 0 || inputBuffer[9] < 0) {
            gameState = 6;
            return;
        }
    }

    static {
        layersFrozen = false;
        pairOrder = new int[]{0, 2, 1, 3, 5, 4, 7, 6};
        selectedIndex = -1;
        sleepTime = 0L;
        animationSets = null;
        cursor = new InputHandler(null);
        images = null;
        bufferGraphics = null;
        bufferRows = null;
        bufferRow = null;
        tileImages = null;
        layerBuffers = null;
        tileMaps = null;
        layers = null;
        actionPending = false;
        canvasGraphics = null;
        clockTicks = 0;
        nowMs = 0L;
        waitTicks = 0;
        frameStamp = 0L;
        animating = true;
        menuIndex = 0;
        loadStep = 0;
        vibrationOn = true;
        bufferPos = 0;
        fontPlayer = new InputHandler(null);
        hudDirty = 0;
        offsets = new short[4];
        barValues = new byte[8][2];
        comboCount = 0;
        comboTimer = 0;
        aimProgress = -1;
        stageTicks = 0;
        autoPlay = true;
        shakeLevel = 0;
        transitionActive = false;
        transitionTick = 0;
        bombCount = 0;
        timeLeft = 0;
        flashTimer = 0;
        textBuffer = new byte[4];
        currentScore = 0;
        gaugeValue = 2;
        savedScore = 0;
        stats = new int[7];
        currentDifficulty = 0;
        chapter = 0;
        maxLives = 3;
        livesLeft = maxLives;
        maxLevel = 0;
        highScores = new int[10];
        highScoreNames = new char[10][3];
        levelEntries = null;
        segments = null;
        charges = 0;
        cooldown = 0;
        gaugeLevel = 0;
        player = null;
        enemySprite = null;
        companionSprite = null;
        aimActor = null;
        camX = 0;
        camY = 0;
        aimX = 0;
        aimY = 0;
        cursorSprite = null;
        spriteLists = null;
        scriptBodies = null;
        scriptTables = null;
        dialogText = 0;
        dialogPage = 0;
        dialogPages = 0;
        portraitAnim = -1;
        portraitSequence = -1;
        portrait = new InputHandler(null);
        oldImages = null;
        oldAnimations = null;
        oldTilesets = null;
        oldLayerBuffers = null;
        oldTileMaps = null;
        oldLayers = null;
        tilesetIds = null;
        tileMapIds = null;
        oldScriptTables = null;
        oldScriptBodies = null;
        musicOn = false;
        musicVolume = 50;
        sfxEnabled = false;
        sfxVolume = 50;
        finishedFlag = 0;
        visibilityState = -1;
        reopenDialog = false;
        infoLine = null;
        debugStage = 0;
        textPos = 0;
        nextTextPos = 0;
        fontId = 0;
        inputBuffer = new byte[10];
        gameState = 0;
    }


    /**
     * Draws the two-layer scrolling backdrop, the random flashes over it and, when drawTitle is
     * true, the title image with infoLine under it. offsets[0] is the frame counter, [1] the
     * extra tile count per row and [2] the tile width.
     */
    public static final void drawScrollBackground(boolean drawTitle)
    {
        canvasGraphics.fillRect(0, 0, 128, 116);

        // The counter restarts after 4095 so it stays inside a short.
        if(offsets[0] > 4095)
        {
            offsets[0] = 0;
        }
        // The top layer moves 1 px per frame and the lower layer 2 px, each wrapping at the tile
        // width. Example: counter 50, width 40 gives x = 10 and y = 20.
        int x = 1 * offsets[0] % offsets[2];
        int y = 2 * offsets[0] % offsets[2];
        // offsets[1] + 1 tiles are drawn so a shifted row still covers the width.
        for(int i = 0; i <= offsets[1]; i++)
        {
            canvasGraphics.drawImage(images[42][0], -x + i * offsets[2], 0, Graphics.TOP | Graphics.LEFT);
            canvasGraphics.drawImage(images[43][0], -y + i * offsets[2], 62, Graphics.TOP | Graphics.LEFT);
        }

        // A flash stays for two frames once started. It starts when randomInRange returns above 97.
        if(flashTimer > 0)
        {
            cursor.setFrame(0);
            cursor.draw(-x + offsets[2], 0);
            debugStage = 17000;
            flashTimer--;
            waitTicks = 2;
        } else
        if(randomInRange(0, 100) > 97)
        {
            flashTimer = 2;
        }
        if(timeLeft > 0)
        {
            cursor.setFrame(1);
            cursor.draw(-y + offsets[2], 62);
            debugStage = 18000;
            timeLeft--;
            waitTicks = 2;
        } else
        if(randomInRange(0, 100) > 97)
        {
            timeLeft = 2;
        }
        // The white fill runs only when waitTicks is 0, and setting it to -1 keeps it from
        // repeating until it is set again.
        if(waitTicks == 0)
        {
            canvasGraphics.setColor(0xffffff);
            canvasGraphics.fillRect(0, 0, 128, 116);
            canvasGraphics.setColor(0);
            waitTicks = -1;
        }
        if(drawTitle)
        {
            // The title is centred at y 43 in state 5 and at y 19 otherwise.
            canvasGraphics.drawImage(images[40][0], 64, (gameState != 5 ? 19 : 43) - images[40][0].getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
            if(infoLine != null)
            {
                // drawString uses fontPlayer.highlight, so it is set for this line and then restored.
                byte savedStyle = fontPlayer.highlight;
                fontPlayer.highlight = 1;
                drawString(infoLine, fontId, 64, (gameState != 5 ? 19 : 43) + images[40][0].getHeight() / 2 - 3, 17);
                fontPlayer.highlight = savedStyle;
            }
        }
        offsets[0]++;
    }

    public static final void drawMessagePanel(int text, boolean left)
    {
        // true draws at the bottom-left (anchor 36, x 4), false at the bottom-right (anchor 40, x
        // 124).
        if(left)
        {
            drawText(texts[text], 1, 4, 110, 36);
            drawString("|", 1, 4, 114, 36);
            return;
        }
        drawText(texts[text], 1, 124, 110, 40);
        drawString("|", 1, 124, 114, 40);
    }

    /**
     * Refills bombs and extras and applies a pending speed change. An odd chapter is decremented
     * to even and goes to state 28 without a sprite reset. An even chapter goes to state 29 with
     * every sprite list and actor track reset.
     */
    public static final void restartStage()
    {
        currentScore = savedScore;
        bombCount = 3;
        gaugeValue = 2;
        updateGaugeLevel();
        timeLeft = 0;
        if(pendingChange)
        {
            setScrollSpeed(pendingSpeed);
            pendingSpeed = 0;
            pendingChange = false;
        }
        if((chapter & 1) == 1)
        {
            clearLevel(false);
            chapter--;
            loadStep = 1;
            chunkIndex = 0;
            recordIndex = 0;
            saveState(true, false);
            gameState = 28;
            return;
        }
        saveState(true, false);
        gameState = 29;
        hudDirty = 255;
        resetState();
        // Disable every sprite of each live list and put the list in front of its reserve list
        for(int i = 0; i < 7; i++)
        {
            Sprite sprite;
            if((sprite = spriteLists[i]) != null)
            {
                sprite.active = false;
                sprite.deactivate();
                while(sprite.next != null) 
                {
                    (sprite = sprite.next).active = false;
                    sprite.deactivate();
                }
                // The tail of the live list is linked to the old reserve head, so no sprite is
                // lost from the reserve.
                sprite.next = spriteLists[i + 7];
                if(spriteLists[i + 7] != null)
                {
                    spriteLists[i + 7].prev = sprite;
                }
                spriteLists[i + 7] = spriteLists[i];
                spriteLists[i].prev = null;
                spriteLists[i] = null;
            }
        }

        for(int j = 0; j < layerCount; j++)
        {
            layers[j][0] = 0;
            layers[j][1] = 0;
            layers[j][4] = 140;
            layers[j][5] = 0;
            layers[j][6] = 0;
            layers[j][10] = 0;
            // Actors with a negative layers[j][8] start 13 units before the end of their
            // track. [0] holds it times 10 and [6] the same with 8 fractional bits. Example:
            // offset 20 gives [0] = 200 and [6] = 51200.
            if(layers[j][8] < 0)
            {
                int offset = segments[j][segments[j].length - 1][2] - 13;
                layers[j][0] = offset * 10;
                layers[j][1] = 0;
                layers[j][4] = 140;
                layers[j][5] = 0;
                layers[j][6] = offset * 10 << 8;
                int segment;
                // Finds the first segment whose [2] is not below the offset, or else the last
                // segment.
                for(segment = 0; offset > segments[j][segment][2] && segment != segments[j].length - 1; segment++) { }
                layers[j][10] = segment;
            }
        }

        // The actors are made once and reused. setup below reinitialises them each restart.
        if(player == null)
        {
            player = new Sprite(7);
        }
        if(enemySprite == null)
        {
            enemySprite = new Sprite(0);
        }
        if(companionSprite == null)
        {
            companionSprite = new Sprite(0);
        }
        if(aimActor == null)
        {
            aimActor = new Sprite(0);
        }
        autoPlay = true;
        transitionActive = true;
        transitionTick = 0;
        stopPlayers();
        soundPlayer.enqueue(9, 1, 100);
        player.init(0, -2, 6, 2, true);
        enemySprite.init(1, -2, 6, -1, true);
        companionSprite.init(2, 2, 10, -1, true);
        aimActor.init(3, 3, 6, -1, true);
        cursor.data = animationSets[1];
        cursor.play(8);
        menuIndex = 0;
        actionPending = false;
    }

    public static final void resetState()
    {
        shakeLevel = 0;
        nextItemDef = 0;
        popupId = -1;
        menuIndex2 = 0;
        slotCount = 0;
        chainCount = 0;
        flashTimer = -1;
        transitionTick = 0;
        transitionActive = false;
        wasHit = false;
        comboCount = 0;
        pendingSpeed = 0;
        pendingChange = false;
        invincible = false;
        levelTime = 0;
        comboTimer = 0;
        aimProgress = -1;
        stageTimer = 0;
        stageTicks = 0;
        if((chapter & 1) == 0)
        {
            timeLeft = 0;
        }
        // Stats are cleared only for an even chapter, so an odd chapter keeps them.
        if((chapter & 1) == 0)
        {
            stats[6] = 0;
            stats[3] = 0;
            stats[5] = 0;
            stats[0] = 0;
            stats[1] = 0;
            stats[2] = 0;
            stats[4] = 0;
        }
        charges = 0;
        storedCharges = 0;
        cooldown = 0;
        // gaugeValue is never left negative.
        if(gaugeValue < 0)
        {
            gaugeValue = 0;
        }
        hudDirty = 255;
    }

    /**
     * Builds a 128-px-wide ARGB buffer of whole bands, each fontMetrics[1][1] + 12 rows high,
     * covering at least rows rows. Example: rows = 49, band 20 gives 49/20 + 1 = 3 bands, 60 rows, 7680
     * ints.
     */
    public static final void createScrollBuffer(int rows)
    {
        layerBuffers = new Image[1];
        bufferRows = new int[128 * ((rows / (fontMetrics[1][1] + 12) + 1) * (fontMetrics[1][1] + 12))];
        for(int k = 0; k < bufferRows.length; k++)
        {
            bufferRows[k] = 0;
        }

        layerBuffers[0] = Image.createImage(128, fontMetrics[1][1] + 12);
        bufferGraphics = layerBuffers[0].getGraphics();
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, layerBuffers[0].getWidth(), layerBuffers[0].getHeight());
        // drawString paints on canvasGraphics, so that is pointed at the band image for the call
        // and then restored.
        Graphics savedGraphics = canvasGraphics;
        canvasGraphics = bufferGraphics;
        drawString("VERSION " + cMIDlet.instance.getAppProperty("MIDlet-Version"), 1, 64, 0, 17);
        canvasGraphics = savedGraphics;
        bufferRow = new int[layerBuffers[0].getWidth() * layerBuffers[0].getHeight()];
        layerBuffers[0].getRGB(bufferRow, 0, layerBuffers[0].getWidth(), 0, 0, layerBuffers[0].getWidth(), layerBuffers[0].getHeight());
        // black pixels become fully transparent
        for(int l = 0; l < bufferRow.length; l++)
        {
            if((bufferRow[l] & 0xffffff) == 0)
            {
                bufferRow[l] = 0;
            }
        }

        // The version line goes into the second-to-last band.
        System.arraycopy(bufferRow, 0, bufferRows, bufferRows.length - 2 * bufferRow.length, bufferRow.length);
        offsets[3] = 0;
    }

    // Scrolls the text buffer up two pixels a frame; returns true once all lines have passed
    public static final boolean updateScrollBuffer(boolean withActors, int i)
    {
        offsets[3] += 2;
        canvasGraphics.setClip(0, 55, 128, 49);
        // After a full band height has scrolled, the buffer is shifted up one band and
        // offsets[3] restarts at 0.
        if(offsets[3] >= fontMetrics[1][1] + 12)
        {
            System.arraycopy(bufferRows, 128 * (fontMetrics[1][1] + 12), bufferRows, 0, bufferRows.length - 128 * (fontMetrics[1][1] + 12));
            for(int k = bufferRows.length - 128 * (fontMetrics[1][1] + 12); k < 128; k++)
            {
                bufferRows[k] = 0;
            }

            for(int k = 1; k < fontMetrics[1][1] + 12; k++)
            {
                System.arraycopy(bufferRows, bufferRows.length - 128 * (fontMetrics[1][1] + 12), bufferRows, (bufferRows.length - 128 * (fontMetrics[1][1] + 12)) + k * 128, 128);
            }

            bufferGraphics.fillRect(0, 0, layerBuffers[0].getWidth(), layerBuffers[0].getHeight());
            loadStep++;
            // Lines 0..78 of texts are fed in one per band. loadStep 80..89 add ten empty bands
            // so the last lines can scroll off, and 90 ends the scroll.
            if(loadStep - 1 < 79)
            {
                // a line holding only '\n' stays blank
                if(texts[0 + loadStep - 1].length != 1 || texts[0 + loadStep - 1][0] != 10)
                {
                    Graphics savedGraphics = canvasGraphics;
                    canvasGraphics = bufferGraphics;
                    drawText(texts[0 + loadStep - 1], 1, 64, layerBuffers[0].getHeight() - offsets[3], 17);
                    canvasGraphics = savedGraphics;
                    layerBuffers[0].getRGB(bufferRow, 0, 128, 0, 0, 128, fontMetrics[1][1] + 12);
                    for(int l = 0; l < bufferRow.length; l++)
                    {
                        if((bufferRow[l] & 0xffffff) == 0)
                        {
                            bufferRow[l] = 0;
                        }
                    }

                    System.arraycopy(bufferRow, 0, bufferRows, bufferRows.length - bufferRow.length, bufferRow.length);
                }
            } else
            if(loadStep > 89)
            {
                loadStep = 1;
                bufferGraphics = null;
                layerBuffers[0] = null;
                layerBuffers = null;
                bufferRows = null;
                bufferRow = null;
                System.gc();
                // With withActors set, the actors and animation sets 2 to 4 are released. Callers must
                // not draw them once true is returned.
                if(withActors)
                {
                    releaseSprite(player);
                    player = null;
                    releaseSprite(enemySprite);
                    enemySprite = null;
                    releaseSprite(companionSprite);
                    companionSprite = null;
                    animationSets[2].release();
                    animationSets[2] = null;
                    animationSets[3].release();
                    animationSets[3] = null;
                    animationSets[4].release();
                    animationSets[4] = null;
                    for(int l = 0; l < 1; l++)
                    {
                        images[2][l] = null;
                        images[3][l] = null;
                        images[25][l] = null;
                    }

                }
                canvasGraphics.setClip(0, 0, 128, 116);
                return true;
            }
            offsets[3] = 0;
        }
        if(withActors)
        {
            enemySprite.draw();
            if(player.anim.finished)
            {
                player.anim.play(12);
            }
            player.draw();
            companionSprite.draw();
        }
        canvasGraphics.setClip(0, 55, 128, 49);
        int bands = bufferRows.length / (128 * (fontMetrics[1][1] + 12));
        for(int k = 0; k < bands; k++)
        {
            int rowY = k * (fontMetrics[1][1] + 12);
            if(k == 0)
            {
                // The top band is drawn starting offsets[3] rows into it, which gives the
                // upward motion.
                canvasGraphics.drawRGB(bufferRows, offsets[3] * 128, 128, 0, 55, 128, fontMetrics[1][1] + 2, true);
                continue;
            }
            if(k + 1 == bands)
            {
                // The bottom band shows only offsets[3] rows, so a new line appears from
                // below.
                canvasGraphics.drawRGB(bufferRows, rowY * 128, 128, 0, 55 + rowY - offsets[3], 128, offsets[3], true);
                continue;
            }
            canvasGraphics.drawRGB(bufferRows, rowY * 128, 128, 0, 55 + rowY - offsets[3], 128, fontMetrics[1][1] + 2, true);
        }

        canvasGraphics.setClip(0, 0, 128, 116);
        return false;
    }

    /**
     * A negative keyCounters[6] or [7] moves menuIndex within 0..itemCount-1, wrapping at both ends, and
     * returns 0. Otherwise it returns 1 for a negative [8] or [1], -1 for a negative [9], and 0
     * for none. itemCount must be at least 1.
     */
    public static final int getInputDirection(int itemCount)
    {
        if(inputBuffer[6] < 0)
        {
            menuIndex = menuIndex != 0 ? menuIndex - 1 : itemCount - 1;
            return 0;
        }
        if(inputBuffer[7] < 0)
        {
            menuIndex = menuIndex != itemCount - 1 ? menuIndex + 1 : 0;
            return 0;
        }
        if(inputBuffer[8] >= 0 && inputBuffer[1] >= 0)
        {
            if(inputBuffer[9] < 0)
            {
                return -1;
            }
            return 0;
        }
        return 1;
    }

    /**
     * Draw order sets the layering: list 4 at the back, list 5 and aimActor in front, and the HUD
     * last. shiftX shifts the world horizontally and is undone before the HUD.
     */
    public static final void drawGameWorld(int shiftX)
    {
        if(shiftX != 0)
        {
            canvasGraphics.translate(shiftX, 0);
        }
        for(Sprite sprite = spriteLists[4]; sprite != null; sprite = sprite.next)
        {
            sprite.draw();
        }

        for(Sprite sprite = spriteLists[3]; sprite != null; sprite = sprite.next)
        {
            if((sprite.flags & 0x200000) != 0)
            {
                sprite.draw();
            }
        }

        enemySprite.draw();
        if(!autoPlay)
        {
            drawRadar();
        }
        // aiming line from the player towards its target
        if(aimProgress > 0 && aimProgress < 7 && enemySprite.anim.sequenceId == 22)
        {
            short startX = player.screenX;
            short startY = player.screenY;
            int endX;
            int endY;
            if(player.linked != null)
            {
                endX = player.linked.screenX;
                endY = player.linked.screenY;
                canvasGraphics.setColor(0x666699);
                canvasGraphics.drawLine(startX, startY - 2, player.linked.screenX, player.linked.screenY);
                canvasGraphics.setColor(0);
                canvasGraphics.drawLine(startX, startY + 2, player.linked.screenX, player.linked.screenY);
                canvasGraphics.drawLine(startX, startY + 1, player.linked.screenX, player.linked.screenY);
                canvasGraphics.setColor(0x555555);
                canvasGraphics.drawLine(startX, startY - 1, player.linked.screenX, player.linked.screenY);
                canvasGraphics.drawLine(startX, startY, player.linked.screenX, player.linked.screenY);
                canvasGraphics.setColor(0);
            } else
            {
                // Without a target, the line grows toward aimActor + 10 in sevenths. Example: a
                // distance of 70 with aimProgress 3 gives dx = 30.
                int dx = (aimActor.screenX + 10 - startX) * aimProgress / 7;
                int dy = (aimActor.screenY + 10 - startY) * aimProgress / 7;
                endX = dx + startX;
                endY = dy + startY;
            }
            canvasGraphics.setColor(0x666699);
            canvasGraphics.drawLine(startX, startY - 2, endX, endY);
            canvasGraphics.setColor(0);
            canvasGraphics.drawLine(startX, startY + 1, endX, endY);
            canvasGraphics.drawLine(startX, startY + 2, endX, endY);
            canvasGraphics.setColor(0x555555);
            canvasGraphics.drawLine(startX, startY - 1, endX, endY);
            canvasGraphics.drawLine(startX, startY, endX, endY);
            canvasGraphics.setColor(0);
        }
        player.draw();
        companionSprite.draw();
        for(Sprite sprite = spriteLists[6]; sprite != null; sprite = sprite.next)
        {
            sprite.draw();
        }

        for(Sprite sprite = spriteLists[6]; sprite != null; sprite = sprite.next)
        {
            sprite.drawEffects();
        }

        for(Sprite sprite = spriteLists[0]; sprite != null; sprite = sprite.next)
        {
            if((sprite.flags & 0x200000) != 0)
            {
                sprite.draw();
            }
        }

        for(Sprite sprite = spriteLists[1]; sprite != null; sprite = sprite.next)
        {
            sprite.draw();
        }

        for(Sprite sprite = spriteLists[2]; sprite != null; sprite = sprite.next)
        {
            sprite.draw();
        }

        for(Sprite sprite = spriteLists[5]; sprite != null; sprite = sprite.next)
        {
            if(!sprite.hidden)
            {
                sprite.draw();
            }
        }

        if(!autoPlay)
        {
            aimActor.draw();
        }
        if(shiftX != 0)
        {
            canvasGraphics.translate(-shiftX, 0);
        }
        paintHud();
    }

    public static final void drawConfirmBox()
    {
        // Centres four lines of height fontMetrics + 1 in a 65-px area starting at y 26. Example:
        // height 10 gives 26 + (65 - 44)/2 = 36. The title sits on line 0 and the items on lines 2
        // and 3.
        int top = 26 + (65 - 4 * (fontMetrics[fontId][1] + 1)) / 2;
        drawText(texts[13], fontId, 64, top, 17);
        for(int k = 0; k < 2; k++)
        {
            drawText(texts[14 + k], fontId, 64, top + (2 + k) * (fontMetrics[fontId][1] + 1), 17);
        }

        // Anchor 24 is TOP|RIGHT, so the marker ends at x 48 on the selected item's line.
        drawString("> ", fontId, 48, top + (menuIndex + 2) * (fontMetrics[fontId][1] + 1), 24);
    }

    public static final void vibrate(int duration)
    {
        try
        {
            Display.getDisplay(cMIDlet.instance).vibrate(duration);
            return;
        }
        catch(Exception exception)
        {
            return;
        }
    }

    public final void refreshScreen()
    {
        if(paused)
        {
            paused = false;
            actionPending = true;
        }
        repaint();
    }

    public final void hideNotify()
    {
        visibilityState = 0;
        stopPlayers();
        screenVisible = false;
        // Play in state 29 is switched to state 30 with its menu reset.
        if(gameState == 29)
        {
            gameState = 30;
            actionPending = true;
            menuIndex = 0;
            loadStep = -1;
        }
        clearKeys();
        System.gc();
        pauseGame();
    }

    public final void showNotify()
    {
        screenVisible = true;
        actionPending = true;
        // visibilityState moves to 1 only once hideNotify has set it. The initial -1 stays.
        if(visibilityState >= 0)
        {
            visibilityState = 1;
        }
        paused = false;
        clearKeys();
        if(gameState == 29)
        {
            gameState = 30;
            menuIndex = 0;
            loadStep = -1;
        }
        if(gameState == 30)
        {
            menuIndex = 0;
            loadStep = -1;
        }
        // States 26 and 49 come back with the second menu entry selected.
        if(gameState == 26 || gameState == 49)
        {
            menuIndex = 1;
            loadStep = -1;
        }
        hudDirty = 255;
        System.gc();
        refreshScreen();
    }

    /**
     * Settles the first part of a stage for the results screen: the seconds played go to stats[0]
     * and the whole seconds left on the clock to stats[1].
     */
    public static final void computeBonus()
    {
        stats[0] += stageTicks / 10;
        stats[1] += timeLeft / 10;
        stageTicks = 0;
    }

    public static final void pauseGame()
    {
        paused = true;
        clearKeys();
        stopPlayers();
    }

    public final void run()
    {
        setCommandListener(null);
        setFullScreenMode(true);
        startLoading();
        notReady = false;
        random = new Random(System.currentTimeMillis());
        while(gameState != -1) 
        {
            // Collects garbage when under 2000 bytes are free.
            if(Runtime.getRuntime().freeMemory() < 2000L)
            {
                System.gc();
            }
            frameStartTime = System.currentTimeMillis();
            if(!paused)
            {
                repaint();
                // Waits for the paint to finish before timing the sleep, so update and paint are
                // never overlapped by the next frame.
                if(isShown())
                {
                    while(painting)
                    {
                        try
                        {
                            Thread.yield();
                        }
                        catch(Exception exception) { }
                    }

                }
                Thread.yield();
            }
            try
            {
                // The target frame is 83 ms, about 12 per second. A late frame gets no sleep,
                // since Thread.sleep rejects a negative time.
                sleepTime = frameIntervalMillis - (System.currentTimeMillis() - frameStartTime);
                if(sleepTime >= 0L)
                {
                    Thread.sleep(sleepTime);
                }
            }
            catch(Exception exception) { }
        }
        freeImages();
        cMIDlet.instance.destroyApp(true);
    }


  public final void paint(Graphics g) {
    // Frames requested before setup finishes or while paused is set are skipped entirely.
    if (notReady) {
      return;
    }
    if (paused) {
      return;
    }
    // painting stays true only while this frame is drawn and the key counters are advanced.
    painting = true;
    canvasGraphics = g;
    try {
      paintFrame();
    } catch (Exception ex) {
      System.out.println("exception " + ex + " " + debugStage);
    }
    // Collects garbage once free heap falls under 2000 bytes.
    if (Runtime.getRuntime().freeMemory() < 2000L) {
      System.gc();
    }
    // Snapshot the key hold counters, then advance the held ones up to 126.
    for (byte key = 0; key < 10; key++) {
      inputBuffer[key] = keyCounters[key];
      // A negative counter is seen in inputBuffer for one frame and then cleared. A held key stops
      // at 126, so the byte never wraps past 127.
      if (keyCounters[key] != 0) {
        if (keyCounters[key] < 0) {
          keyCounters[key] = 0;
        } else if (keyCounters[key] < 126) {
          keyCounters[key]++;
        }
      }
    }
    painting = false;
  }

  public static final int randomInRange(int low, int high) {
    // Equal bounds return at once, which also avoids a modulo by zero.
    if (high == low) return high;
    randomValue = random.nextInt();
    if (randomValue < 0) randomValue = -randomValue;

    // The result runs from low to high - 1. For example, low 2 and high 5 give a value in 2..4.
    return randomValue % (high - low) + low;
  }

  public static final boolean saveState(boolean fullSave, boolean reloadAfter) {
    byte[] buffer;
    try {
      // Record layout: volumes, flags, ten high scores with initials, then the saved game.
      buffer = new byte[88];
      RecordStore store = RecordStore.openRecordStore("Wotw", true);
      // A disabled channel is stored as volume 0, so one byte holds both the flag and the level.
      buffer[0] = (byte) (sfxEnabled ? sfxVolume : 0);
      buffer[1] = (byte) (musicOn ? musicVolume : 0);
      buffer[2] = (byte) (vibrationOn ? 1 : 0);
      buffer[3] = currentDifficulty;
      buffer[4] = maxLives;
      for (int i = 0; i < 10; i++) {
        // Each score is stored big-endian in four bytes. Score 2 uses bytes 13-16 and its initials
        // use bytes 51-53.
        buffer[5 + i * 4] = (byte) (highScores[i] >>> 24);
        buffer[5 + i * 4 + 1] = (byte) (highScores[i] >>> 16 & 255);
        buffer[5 + i * 4 + 2] = (byte) (highScores[i] >>> 8 & 255);
        buffer[5 + i * 4 + 3] = (byte) (highScores[i] & 255);
        buffer[45 + i * 3] = (byte) highScoreNames[i][0];
        buffer[45 + i * 3 + 1] = (byte) highScoreNames[i][1];
        buffer[45 + i * 3 + 2] = (byte) highScoreNames[i][2];
      }
      buffer[75] = maxLevel;
      // Byte 76 above zero marks a resumable game. When chapter is 0 the game bytes stay
      // zero, so loadState starts fresh.
      if (fullSave && chapter > 0) {
        buffer[76] = chapter;
        buffer[77] = livesLeft;
        buffer[78] = gaugeValue;
        buffer[79] = (byte) (currentScore >>> 24);
        buffer[80] = (byte) (currentScore >>> 16 & 255);
        buffer[81] = (byte) (currentScore >>> 8 & 255);
        buffer[82] = (byte) (currentScore & 255);
        buffer[83] = bombCount;
        buffer[84] = (byte) (timeLeft >>> 24);
        buffer[85] = (byte) (timeLeft >>> 16 & 255);
        buffer[86] = (byte) (timeLeft >>> 8 & 255);
        buffer[87] = (byte) (timeLeft & 255);
      }
      // loadState overwrites the settings and scores with the stored record. They are read back
      // from buffer after the reloads, and bytes 76-87 take the previously stored game.
      if (!fullSave) {
        byte savedChapter = 0;
        byte savedLives = 0;
        byte savedGauge = 0;
        byte savedBombs = 0;
        int savedScore = 0;
        // Game fields are captured first because loadState resets them. They are put back after
        // the reloads.
        if (reloadAfter) {
          savedChapter = chapter;
          savedLives = livesLeft;
          savedGauge = gaugeValue;
          savedScore = currentScore;
          savedBombs = bombCount;
        }
        loadState();
        buffer[76] = chapter;
        buffer[77] = livesLeft;
        buffer[78] = gaugeValue;
        buffer[79] = (byte) (currentScore >>> 24);
        buffer[80] = (byte) (currentScore >>> 16 & 255);
        buffer[81] = (byte) (currentScore >>> 8 & 255);
        buffer[82] = (byte) (currentScore & 255);
        buffer[83] = bombCount;
        loadState();
        buffer[84] = (byte) (timeLeft >>> 24);
        buffer[85] = (byte) (timeLeft >>> 16 & 255);
        buffer[86] = (byte) (timeLeft >>> 8 & 255);
        buffer[87] = (byte) (timeLeft & 255);
        musicOn = buffer[1] != 0;
        musicVolume = buffer[1];
        sfxEnabled = buffer[0] != 0;
        sfxVolume = buffer[0];

        vibrationOn = buffer[2] != 0;
        currentDifficulty = buffer[3];
        maxLives = buffer[4];
        maxLevel = buffer[75];
        for (int i = 0; i < 10; i++) {
          highScores[i] = buffer[8 + i * 4] & 255 |
              ((buffer[7 + i * 4] & 255) << 8) |
              ((buffer[6 + i * 4] & 255) << 16) |
              ((buffer[5 + i * 4] & 255) << 24);
          highScoreNames[i][0] = (char) buffer[45 + i * 3];
          highScoreNames[i][1] = (char) buffer[46 + i * 3];
          highScoreNames[i][2] = (char) buffer[47 + i * 3];
        }

        if (reloadAfter) {
          chapter = savedChapter;
          livesLeft = savedLives;
          gaugeValue = savedGauge;
          updateGaugeLevel();
          currentScore = savedScore;
          bombCount = savedBombs;
        }
      }

      // The store only ever holds record 1, which is created on the first save.
      if (store.getNumRecords() == 0)
        store.addRecord(buffer, 0, buffer.length);
      else
        store.setRecord(1, buffer, 0, buffer.length);

      store.closeRecordStore();
      return true;
    } catch (Exception ex) {}
    return false;
  }

  public static final boolean loadState() {
    try {
      // Game fields are reset before reading, so a record with no saved game leaves these
      // defaults.
      chapter = 0;
      maxLevel = 0;
      // This takes the maxLives in memory before the record is read.
      livesLeft = maxLives;
      gaugeValue = 2;
      updateGaugeLevel();
      currentScore = 0;
      savedScore = 0;
      bombCount = 3;

      RecordStore store;
      // With an empty store, defaults are set and false is returned. The default scores run from
      // 500000 for place 0 down to 50000 for place 9.
      if ((store = RecordStore.openRecordStore("Wotw", true)).getNumRecords() == 0) {
        for (int i = 0; i < 10; i++) {
          highScores[i] = (10 - i) * 50000;
          highScoreNames[i][0] = 'A';
          highScoreNames[i][1] = 'A';
          highScoreNames[i][2] = 'A';
        }
        maxLevel = 0;
        sfxEnabled = false;
        sfxVolume = 0;
        musicOn = false;
        musicVolume = 0;
        vibrationOn = true;
        currentDifficulty = 0;
        maxLives = 3;
        store.closeRecordStore();
        return false;
      }

      // Record IDs in a RecordStore start at 1.
      byte[] buffer = store.getRecord(1);
      store.closeRecordStore();
      musicOn = buffer[1] != 0;
      musicVolume = buffer[1];
      sfxEnabled = buffer[0] != 0;
      sfxVolume = buffer[0];
      vibrationOn = buffer[2] != 0;
      currentDifficulty = buffer[3];
      maxLives = buffer[4];
      for (int i = 0; i < 10; i++) {
        highScores[i] = buffer[8 + i * 4] & 255 |
            ((buffer[7 + i * 4] & 255) << 8) |
            ((buffer[6 + i * 4] & 255) << 16) |
            ((buffer[5 + i * 4] & 255) << 24);
        highScoreNames[i][0] = (char) buffer[45 + i * 3];
        highScoreNames[i][1] = (char) buffer[46 + i * 3];
        highScoreNames[i][2] = (char) buffer[47 + i * 3];
      }
      maxLevel = buffer[75];
      if (buffer[76] > 0) {
        chapter = buffer[76];
        livesLeft = buffer[77];
        gaugeValue = buffer[78];
        updateGaugeLevel();
        currentScore = buffer[82] & 255 |
            ((buffer[81] & 255) << 8) |
            ((buffer[80] & 255) << 16) |
            ((buffer[79] & 255) << 24);
        savedScore = currentScore;
        bombCount = buffer[83];
        timeLeft = buffer[87] & 255 |
            ((buffer[86] & 255) << 8) |
            ((buffer[85] & 255) << 16) |
            ((buffer[84] & 255) << 24);
      }

      return true;
    } catch (Exception ex) {}

    return false;
  }

  // Plays queued sound effects and music tracks on its own thread.
  static final class SoundPlayer implements Runnable {
    public boolean started = false;
    /**
     * The queue holds one entry. queueCount is -1 when empty and 0 when an entry is pending.
     */
    public int[][] queue = new int[1][3];
    public int queueCount = -1;

    {
      // Runs on the thread constructing the object, not on the sound thread.
      Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    }

    public final void enqueue(int soundId, int loopCount, int volume) {
      // A request made while one is still pending is dropped.
      if (queueCount < 1) {
        queueCount++;
        if (queueCount >= 1)
          queueCount = 0;
        // Adding 1000 marks the entry as a music track. run subtracts it again.
        queue[queueCount][0] = soundId + 1000;
        queue[queueCount][1] = loopCount;
        queue[queueCount][2] = volume;
      }
    }

    public final synchronized void playSfx(int soundId, int loopCount, int volume, int flags) {
      if (sfxPlayers == null)
        return;
      if (sfxEnabled && soundId >= 0 && soundId < sfxPlayers.length
          && sfxPlayers[soundId] != null) {
        try {
          stopPlayers();
          ((VolumeControl) sfxPlayers[soundId]
              .getControl("VolumeControl"))
              .setLevel((musicVolume * volume) / 100);
          sfxPlayers[soundId].setLoopCount(loopCount);
          sfxPlayers[soundId].start();
          return;
        } catch (Exception ex) {
          return;
        }
      }
    }

    public final synchronized void playTrack(int trackId, int loopCount, int volume) {
      // Valid tracks are 0-14.
      if (!musicOn || trackId < 0 || trackId >= 15) {
        return;
      }
      stopPlayers();
      // playMusic is called before use when no player exists for the track.
      if (musicPlayers == null || musicPlayers[trackId] == null)
        playMusic(trackId);
      try {
        ((VolumeControl) musicPlayers[trackId]
            .getControl("VolumeControl"))
            .setLevel((musicVolume * volume) / 100);
        musicPlayers[trackId].setLoopCount(loopCount);
        musicPlayers[trackId].start();
        return;
      } catch (Exception ex) {
      }
    }

    public final void run() {
      // Keeps a second thread from running the loop.
      if (soundPlayer.started)
        return;
      started = true;
      do {
        if (queueCount != -1 && screenVisible) {
          if (queueCount > -1 || !showLoadScreen) {
            if (queue[0][0] < 1000) {
              playSfx(queue[0][0], queue[0][1], queue[0][2], 1);
            } else {
              playTrack(queue[0][0] - 1000, queue[0][1], queue[0][2]);
            }
            queueCount--;
          }
        } else {
          try {
            // Sleeps 1 ms when idle, or while screenVisible is false, instead of spinning.
            Thread.sleep(1L);
          } catch (Exception ex) {
          }
        }
      } while (true);
    }
  }

  public final void startLoading() {
    soundPlayer = new SoundPlayer();
    new Thread(soundPlayer).start();
    // There are 49 image slots of one image each. Slots 0 and 29 hold two.
    images = new Image[49][];
    for (int i = 0; i < 49; i++) {
      images[i] = new Image[1];
    }
    images[0] = null;
    images[0] = new Image[2];
    images[29] = null;
    images[29] = new Image[2];
  }

  public static final void freeImages() {
    for (int i = 0; i < 49; i++) {
      if (images[i] != null) {
        for (int j = 0; j < 1; j++) {
          images[i][j] = null;
        }
        images[i] = null;
      }
    }
    // images is null afterwards, so startLoading must run again before any image slot is used.
    images = null;
  }

  public static final void drawProgress(int current, int total, boolean drawBg) {
    canvasGraphics.setColor(4737096);
    canvasGraphics.fillRect(39, 104, 50, 2);
    if (current > 0) {
      canvasGraphics.setColor(16711680);
      // The bar is 50 px wide. For example, 3 of 6 gives 300/6/2 = 25 px. total must not be zero.
      canvasGraphics.fillRect(39, 104, (current * 100) / total / 2, 2);
    }
    if (drawBg) {
      drawBackground(false);
    }
  }

  public static final void drawBackground(boolean drawImage) {
    if (drawImage) {
      // Clears the 128x116 area before drawing.
      canvasGraphics.setClip(0, 0, 128, 116);
      canvasGraphics.setColor(0);
      canvasGraphics.fillRect(0, 0, 128, 116);
    }
    drawText(texts[0], 1, 64, 92, 17);
  }
}
