import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * All state is held in static fields, so every instance of this screen shares one set of level,
 * sprite and sound data, and clearLevel is the one place that drops it.
 */
public final class GameScreen extends FullCn implements Runnable {

    public static boolean started = false;
    public static int[] pairOrder = {0, 2, 1, 3, 5, 4, 7, 6};
    public static int currentIndex = -1;
    public static long startTime = 0L;
    public static InputStream resourceStream;
    public static short[][] mapData;
    public static short[][] layerData;
    public static byte[][] tileFlags;
    public static AnimationData[] animations2 = null;
    public static Animation mainAnimation = new Animation(null);
    public static Image[][] images = null;
    public static Graphics bufferGraphics = null;
    public static int[] palette = null;
    public static int[] rgbBuffer = null;
    public static Image[] bgImages = null;
    public static Image[] bandImages = null;
    public static byte[][] tileData = null;
    public static int[][] actorStats = null;
    public static int viewWidth;
    public static int viewHeight;
    public static boolean paintPending = false;
    public static boolean loading = false;
    public static Graphics screenGraphics = null;
    public static int frameCount = 0;
    public static long lastFrameTime = 0L;
    public static int elapsed = 0;
    public static long tickTime = 0L;
    public static boolean firstFrame = true;
    public static int keyState = 0;
    public static int keyPressed = 0;
    public static boolean active = true;
    public static byte[] buffer = null;
    public static int bufferPos = 0;
    public static int[] layerOffsets = null;
    public static int[] layerSpeeds = null;
    public static int[] layerWidths = null;
    public static Animation secondaryAnimation = new Animation(null);
    public static int counter = 0;
    public static byte mode = 0;
    public static short[] bounds = new short[4];
    public static byte[][] slotPairs = new byte[8][2];
    public static short[][] spawnPoints = new short[15][3];
    public static boolean levelDone = false;
    public static int score = 0;
    public static byte lives = 0;
    public static boolean gameOver = false;
    public static boolean bossActive = false;
    public static byte subState = 0;
    public static byte pendingState = -1;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static boolean showHud = true;
    public static byte menuIndex = 0;
    public static boolean menuOpen = false;
    public static boolean confirmOpen = false;
    public static boolean helpOpen = false;
    public static byte menuCount = 0;
    public static byte menuScroll = 0;
    public static int timer = 0;
    public static short energy = 0;
    public static byte[] inventory = new byte[4];
    public static int money = 0;
    public static byte difficulty = 2;
    public static byte language = 0;
    public static int messageTimer = 0;
    public static int[][] positions = null;
    public static byte[][] slotOffset = null;
    public static byte[] saveBuffer = null;
    public static byte[] delays = null;
    public static byte stage = 0;
    public static int selectedItem = -1;
    public static int[] stats = new int[7];
    public static byte world = 0;
    public static byte chapter = 0;
    public static byte maxLives = 3;
    /**
     * Copied from maxLives once, when the class is initialised; later changes to maxLives do not
     * carry over here.
     */
    public static byte livesLeft = maxLives;
    public static byte continues = 0;
    public static int[] highScores = new int[10];
    public static char[][] highScoreNames = new char[10][3];
    public static byte[] frameTable = null;
    public static short[][][] animFrameData = null;
    public static short[][] commands = null;
    public static short[][] entityStats = null;
    public static short[][] itemDefs = null;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileSize;
    public static short levelTime = 0;
    public static int spawnIndex = 0;
    public static int spawnTimer = 0;
    public static int killCount = 0;
    public static byte weaponLevel = 0;
    public static Sprite player = null;
    public static Sprite enemySprite = null;
    public static Sprite companionSprite = null;
    public static Sprite aimActor = null;
    public static int targetX = 0;
    public static int targetY = 0;
    public static short playerHealth = 0;
    public static short playerMaxHealth = 0;
    public static Sprite bulletActor = null;
    public static Sprite[] actorSprites = null;
    public static Sprite[] bullets = null;
    public static Sprite[] itemSprites = null;
    public static Sprite[] bulletSprites = null;
    public static Sprite[] barriers = null;
    public static Sprite[] bosses = null;
    public static Sprite[] shots = null;
    public static Sprite[] activeSprites = null;
    public static byte[][] animFrames = null;
    public static short[][][] animations = null;
    public static short[] groupIds = null;
    public static byte[] groupCounts = null;
    public static Sprite[] effects = null;
    public static byte menuIndex2 = 0;
    public static byte blinkPhase = 0;
    public static int shakeTimer = 0;
    public static byte comboCount = 0;
    public static byte comboTimer = 0;
    public static int lockedTarget = -1;
    public static int lastHitId = -1;
    public static Animation effectAnimation = new Animation(null);
    public static byte[][] stageImageIds = {{29, -1}, {36, -1}, {36, 51}, {36, 52}, {43, 52}, {43, 53}};
    public static byte[][] stageSettings = {{10, 0}, {11, 0}, {11, 1}, {11, 2}, {12, 2}, {12, 3}};
    public static Image[][] cachedImages = null;
    public static AnimationData[] cachedAnimations = null;
    public static Image[] fontImages = null;
    public static Image[] iconImages = null;
    public static byte[][] fontWidths = null;
    public static int[][] fontMaps = null;
    public static int[] rowIds = null;
    public static int[] resourceOffsets = null;
    public static short[][][] cinemaFrames = null;
    public static byte[][] cinemaScript = null;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static String message;
    public static int lineCount;
    public static int[] lineStarts;
    public static int pageIndex;
    public static int[] pageStarts;
    public static byte[][] soundPairs = {{70, -1, 71}, {72, -1, 73}, {74, -1, 75}, {76, -1, 77}, {78, -1, 79}, {80, -1, 81},
            {82, -1, 83}, {84, -1, 85}, {86, -1, 87}, {88, -1, 89}, {90, -1, 91}, {92, -1, 93}, {94, -1, 95},
            {96, -1, 97}};
    public static byte[] menuOrder = {0, 1, 2, 3, 4};
    public static boolean musicOn = false;
    public static int musicVolume = 50;
    public static boolean soundOn = false;
    public static int soundVolume = 50;
    public static Player[] musicPlayers;
    public static Player[] soundPlayers;
    public static ByteArrayInputStream[] soundStreams = null;
    public static boolean playersReady = false;
    public static SpriteCallback spriteCallback;
    public static final byte[] keyBuffer = new byte[10];
    public static int keyCount = 0;
    public static int lastKey = -1;
    public static boolean textInput = false;
    public static String inputText = null;
    public static boolean canPause = true;
    public static int pointerX;
    public static int pointerY;
    public static int fadeLevel = 0;
    public static int fadeTarget = 0;
    public static int fadeStep = 0;
    public static byte transition = 0;
    private static boolean firstRun = true;
    public static byte[] saveSlots = new byte[10];
    public static byte[] unlocks = new byte[10];
    public static byte cheatIndex = 0;
    public static boolean cheatsOn = false;
    public static Random random = null;
    public static int seed = 0;
    public static long pauseTime;
    public static long frameDelay = 83L;
    public static boolean exiting = false;
    public static int exitTimer = 0;

    /**
     * With releaseAll false, only per-level tables and the 14 active lists are emptied, while
     * images, sprite pools, player sprites and players stay loaded. With true, those are dropped
     * too and the players are stopped.
     */
    public static final void clearLevel(boolean releaseAll) {

        groupIds = null;
        groupCounts = null;
        blinkPhase = 0;
        bulletActor = null;
        if (effects != null) {
            for (int j = 0; j < effects.length; j++) {
                effects[j] = null;
            }
        }
        menuIndex2 = 0;
        if (animFrameData != null) {
            for (int i = 0; i < animFrameData.length; i++) {
                // Inner arrays may be null, so each one is checked before it is walked.
                for (int j = 0; animFrameData[i] != null && j < animFrameData[i].length; j++) {
                    animFrameData[i][j] = null;
                }
                animFrameData[i] = null;
            }
        }
        animFrameData = null;
        if (entityStats != null) {
            for (int i = 0; i < entityStats.length; i++) {
                entityStats[i] = null;
            }
        }
        entityStats = null;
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
        frameTable = null;
        releaseMathTables();
        resourceStream = null;
        bufferGraphics = null;
        if (activeSprites != null) {
            // Assumes activeSprites has at least 14 lists. The while loop ends only because
            // removeFromList takes the head out of list k; if it left the head in place, this
            // would spin forever.
            for (int k = 0; k < 14; k++) {
                while (activeSprites[k] != null) {
                    Sprite next = activeSprites[k];
                    // The sprite is reset and its animation data unlinked before it is removed,
                    // because after removal it is no longer reachable from these lists.
                    next.reset();
                    next.state = null;
                    next.tiles = null;
                    next.anim.frames = null;
                    next.anim.stream = null;
                    if (next.overlay != null) {
                        next.overlay.frames = null;
                        next.overlay.stream = null;
                    }
                    removeFromList(k, next);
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
            saveBuffer = null;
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
            rowIds = null;
            resourceOffsets = null;
            if (bgImages != null) {
                for (int i = 0; i < bgImages.length; i++) {
                    bgImages[i] = null;
                }
            }
            bgImages = null;
            if (bandImages != null) {
                for (int i = 0; i < bandImages.length; i++) {
                    bandImages[i] = null;
                }
            }
            bandImages = null;
            if (tileData != null) {
                for (int i = 0; i < tileData.length; i++) {
                    tileData[i] = null;
                }
            }
            tileData = null;
            if (actorStats != null) {
                for (int i = 0; i < actorStats.length; i++) {
                    actorStats[i] = null;
                }
            }
            actorStats = null;
            if (animFrames != null) {
                for (int i = 0; i < animFrames.length; i++) {
                    animFrames[i] = null;
                }
            }
            animFrames = null;
            if (animations != null) {
                for (int x = 0; x < animations.length; x++) {
                    for (int i = 0; animations[x] != null && i < animations[x].length; i++) {
                        animations[x][i] = null;
                    }
                    animations[x] = null;
                }
            }
            animations = null;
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
            if (animations2 != null) {
                for (int i = 0; i < animations2.length; i++) {

                    // The index set kept here (0, 29, and from chapter 26 also 2, 3, 4) is not the
                    // same as for images above (0, 29, 2, 3, 25). Keep both in step with whatever
                    // loads them.
                    if (i != 29 && i != 0 && (chapter < 26 || !(i == 2 || i == 3 || i == 4))) {
                        if (animations2[i] != null) {
                            animations2[i].release();
                        }
                        animations2[i] = null;
                    }

                }
            }
            if (actorSprites != null) {
                // Each count is an upper bound that must not exceed the pool's length.
                // releaseSprites also stops at the first null slot.
                releaseSprites(actorSprites, 18);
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
            if (activeSprites != null) {
                for (int n = 0; n < 14; n++) {
                    activeSprites[n] = null;
                }
            }
            activeSprites = null;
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
        if (sprite.anim.frames != null) {
            // Frame sets are released here before the reference is dropped, whereas releaseSprites
            // only unlinks references and never calls release().
            sprite.anim.frames.release();
        }
        if (sprite.overlay != null) {
            if (sprite.overlay.frames != null) {
                sprite.overlay.frames.release();
            }
            sprite.overlay.frames = null;
            sprite.overlay.stream = null;
        }
        sprite.anim.frames = null;
        sprite.anim.frameRef = null;
        sprite.anim.stream = null;
        sprite.anim = null;
        sprite.state = null;
        sprite.tiles = null;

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
            sprites[i].anim.frameRef = null;
            sprites[i].anim.stream = null;
            sprites[i].anim = null;
            if (sprites[i].overlay != null) {
                sprites[i].overlay.frameRef = null;
                sprites[i].overlay.stream = null;
                sprites[i].overlay = null;
            }
            sprites[i].overlay = null;
            sprites[i].aux = null;
            sprites[i].track = null;
            sprites[i].extra = null;
            sprites[i].graphics = null;
            sprites[i].charMap = null;
            sprites[i].shape = null;
            sprites[i].image = null;
            sprites[i].frameRef = null;
            sprites[i].state = null;
            sprites[i].tiles = null;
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
                int deltaX_1 = sprite.boxes[i][0] - other.boxes[j][0];
                int deltaX_2 = sprite.boxes[i][2] + other.boxes[j][2];
                if (Math.abs(deltaX_1) < deltaX_2) {
                    int deltaY_1 = sprite.boxes[i][1] - other.boxes[j][1];
                    int deltaY_2 = sprite.boxes[i][3] + other.boxes[j][3];
                    if (Math.abs(deltaY_1) < deltaY_2) {

                        return deltaX_2 - Math.abs(deltaX_1);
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
                    int deltaX_1 = sprite.boxes[i][0] - other.boxes[j][0];
                    int deltaX_2 = sprite.boxes[i][2] + other.boxes[j][2];
                    if (Math.abs(deltaX_1) < deltaX_2) {
                        int deltaY_1 = sprite.boxes[i][1] - other.boxes[j][1];
                        int deltaY_2 = sprite.boxes[i][3] + other.boxes[j][3];
                        if (Math.abs(deltaY_1) < deltaY_2) {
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
                int deltaX_1 = sprite.hitBoxes[i][0] - other.hitBoxes[j][0];
                int deltaX_2 = sprite.hitBoxes[i][2] + other.hitBoxes[j][2];
                if (Math.abs(deltaX_1) < deltaX_2) {
                    int deltaY_1 = sprite.hitBoxes[i][1] - other.hitBoxes[j][1];
                    int deltaY_2 = sprite.hitBoxes[i][3] + other.hitBoxes[j][3];
                    if (Math.abs(deltaY_1) < deltaY_2) {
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
                int deltaX_1 = sprite.boxes[i][0] - other.hitBoxes[j][0];
                int deltaX_2 = sprite.boxes[i][2] + other.hitBoxes[j][2];
                if (Math.abs(deltaX_1) < deltaX_2) {
                    int deltaY_1 = sprite.boxes[i][1] - other.hitBoxes[j][1];
                    int deltaY_2 = sprite.boxes[i][3] + other.hitBoxes[j][3];
                    if (Math.abs(deltaY_1) < deltaY_2) {
                        return true;
                    }
                }
            }
        }
        return false;

    }

}
