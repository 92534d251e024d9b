import com.hellomoto.fullscreen.FullCn;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Holds all game state in static fields and runs the game as one state machine keyed by gameState.
 * Each paintFrame call advances the current state by one step and draws it on a 128 by 116 pixel
 * area centred on (64, 58).
 */
public final class GameScreen
extends FullCn
implements Runnable {
    public static boolean loaded;
    public static int[] frameOrder;
    public static int selectedIndex;
    public static long accumTime;
    public static InputStream resourceStream;
    public static short[][] levelData;
    public static byte[][] spriteData;
    public static Animation[] animations2;
    public static InputHandler cursor;
    public static Image[][] images;
    public static Graphics bufferGraphics;
    public static int[] bufferRows;
    public static int[] bufferRow;
    public static Image[] bgImages;
    public static Image[] bandImages;
    public static byte[][] tileData;
    public static int[][] actorStats;
    public static int actorCount;
    public static int playerIndex;
    public static boolean actionPending;
    public static Graphics canvasGraphics;
    public static int clockTicks;
    public static long nowMs;
    public static int cameraY;
    public static long frameStamp;
    public static boolean animating;
    public static int menuIndex;
    public static int loadStep;
    public static boolean soundOn;
    public static int counter;
    public static InputHandler hud;
    public static int alphaLevel;
    /**
     * Four scratch counters shared by the screens. Each state sets the ones it uses when it is
     * entered.
     */
    public static short[] offsets;
    public static byte[][] barValues;
    public static byte comboCount;
    public static byte mode;
    public static byte delayTimer;
    public static int level;
    public static boolean autoPlay;
    public static byte alertLevel;
    public static boolean bonusGiven;
    public static byte cycleFlag;
    public static byte bombCount;
    public static int timeLeft;
    public static short flashTimer;
    public static byte[] buttons;
    public static int bonus;
    public static byte animationFrame;
    public static int savedScore;
    public static int[] stats;
    public static byte difficulty;
    public static byte chapter;
    public static byte maxChapter;
    public static byte initialMaxChapter;
    public static byte maxLevel;
    public static int[] highScores;
    public static char[][] highNames;
    public static byte[] frameTable;
    public static short[][][] animations;
    public static int enemyCount;
    public static int chunkIndex;
    public static int endX;
    public static int groupCount;
    public static int cooldown;
    public static byte gaugeLevel;
    public static Sprite player;
    public static Sprite enemySprite;
    public static Sprite bulletActor;
    public static Sprite aimActor;
    public static int camX;
    public static int camY;
    public static short hpMax;
    public static short mpMax;
    public static Sprite cursorSprite;
    public static Sprite[] activeSprites;
    public static byte[][] animFrames;
    public static short[][][] animFrameData;
    public static int frameNo;
    public static byte moveDir;
    public static byte dropType;
    public static int lastInput;
    public static int lastScreen;
    public static InputHandler portrait;
    public static Image[][] bigFrames;
    public static Animation[] oldAnimations;
    public static Image[] oldTilesets;
    public static Image[] iconImages;
    public static byte[][] idMap;
    public static int[][] colorRows;
    public static int[] frameIds;
    public static int[] rowIds;
    public static short[][][] bossFrames;
    public static byte[][] oldAnimFrames;
    public static int baseX;
    public static boolean autoFire;
    public static int sfxLevel;
    public static boolean musicEnabled;
    public static int musicVolume;
    public static Player[] players;
    public static SoundPlayer soundPlayer;
    public static int finishedFlag;
    public static int focusState;
    public static boolean gameOver3;
    public static String currentMessage;
    public static int debugStage;
    public static int carryScore;
    public static int bonusFrames;
    public static byte joystick;
    /**
     * Ten input slots. A negative value means pressed in these screens. Entries 1 and 8 confirm, 9
     * goes back, 4 and 5 step forward and back, and 6 and 7 step down and up.
     */
    public static byte[] inputBuffer;
    /**
     * Current screen state, starting at 0. Values with no case, such as -1 after quitting, draw
     * nothing.
     */
    public static byte gameState;

    // Advances and draws one frame of the current screen state.
    public static final void paintFrame() {
        int col = 0;
        int row = 0;
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        nowMs = System.currentTimeMillis();
        clockTicks++;
        if (nowMs - frameStamp > 1000L) {
            frameStamp = nowMs;
        }
        animating = !animating;
        // cameraY doubles as a frame countdown. While it is 0 or more it drops by one each frame,
        // so it ends at -1 and stays there. Values of -2 and below are never changed here, and
        // case 34 uses that to hold a waiting state.
        if (cameraY >= 0) {
            cameraY--;
        }
        // joystick is forced to 1 each frame. The text calls receive it as their second argument,
        // and it indexes levelData for line spacing.
        joystick = 1;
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
                                    GameScreen.loadPakImage("/SPRITE.pak", 39, 0, 1);
                                }
                                canvasGraphics.drawImage(images[39][0], 64, 58, 3);
                                gameState = 1;
                                loadStep = 0;
                                GameScreen.drawProgress(loadStep, 7, false);
                                return;
                            case 1:
                                canvasGraphics.setColor(0);
                                canvasGraphics.fillRect(0, 0, 128, 116);
                                canvasGraphics.drawImage(images[39][0], 64, 58, 3);
                                GameScreen.drawProgress(loadStep, 7, false);
                                // One load step per frame, so the progress bar is redrawn between
                                // steps. Step 6 has no work, and step 7 ends loading.
                                switch (loadStep) {
                                    case 0: {
                                        animations2 = new Animation[39];
                                        animations2[0] = new Animation();
                                        animations2[0].init(0);
                                        animations2[29] = new Animation();
                                        animations2[29].init(29);
                                        break;
                                    }
                                    case 1: {
                                        GameScreen.loadPakImage("/SPRITE.pak", 0, 0, 3);
                                        GameScreen.loadPakImage("/SPRITE.pak", 0, 1, 3);
                                        GameScreen.loadPakImage("/SPRITE.pak", 29, 0, 3);
                                        GameScreen.loadPakImage("/SPRITE.pak", 29, 1, 3);
                                        GameScreen.loadFonts();
                                        break;
                                    }
                                    case 2:
                                        spriteData = GameScreen.loadTexts(0);
                                        break;
                                    case 3: {
                                        GameScreen.loadPakImage("/SPRITE.pak", 40, 0, 1);
                                        break;
                                    }
                                    case 4: {
                                        GameScreen.loadPakImage("/SPRITE.pak", 26, 0, 1);
                                        animations2[26] = new Animation();
                                        animations2[26].init(26);
                                        cursor.anim = animations2[26];
                                        cursor.play(0);
                                        break;
                                    }
                                    case 5: {
                                        GameScreen.loadPakImage("/SPRITE.pak", 42, 0, 1);
                                        GameScreen.loadPakImage("/SPRITE.pak", 43, 0, 1);
                                        GameScreen.loadPakImage("/SPRITE.pak", 41, 0, 1);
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
                                        cameraY = 20;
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
                                        58 - images[39][0].getHeight() / 2, 20);
                                // The splash stays until the 20-frame countdown has run out or
                                // input 8 or 1 is pressed.
                                if (cameraY >= 0 && inputBuffer[8] >= 0 && inputBuffer[1] >= 0) {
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
                                GameScreen.drawBackground(false);
                                GameScreen.drawText(spriteData[35], 0, 64, 22, 17);
                                offsets[0]++;
                                // (offsets[0] & 4) is set for 4 frames out of every 8, so the
                                // selected entry blinks. hud.highlight applies only to the draw
                                // calls made before it is reset.
                                if (menuIndex == 0 && (offsets[0] & 4) != 0) {
                                    hud.highlight = 1;
                                } else {
                                    hud.highlight = 0;
                                }
                                GameScreen.drawText(spriteData[31], joystick, 64, 78, 17);
                                if (menuIndex == 1 && (offsets[0] & 4) != 0) {
                                    hud.highlight = 1;
                                } else {
                                    hud.highlight = 0;
                                }
                                GameScreen.drawText(spriteData[32], joystick, 64, 78 + levelData[joystick][1] + 1, 17);
                                hud.highlight = 0;
                                GameScreen.drawMessagePanel(33, false);
                                int input;
                                if ((input = GameScreen.getInputDirection(2)) > 0) {
                                    if (menuIndex == 0) {
                                        GameScreen.loadState();
                                        // Turning sound on restores level 50 only where it was
                                        // off. Turning it off zeroes both levels. Either way the
                                        // choice is saved.
                                        if (!autoFire) {
                                            sfxLevel = 50;
                                        }
                                        if (!musicEnabled) {
                                            musicVolume = 50;
                                        }
                                        autoFire = true;
                                        musicEnabled = true;
                                    } else {
                                        autoFire = false;
                                        musicEnabled = false;
                                        sfxLevel = 0;
                                        musicVolume = 0;
                                    }
                                    GameScreen.saveState(true, false);
                                    gameState = 4;
                                    return;
                                }
                                return;
                            }
                            case 4:
                                gameState = 5;
                                soundPlayer.play(0, 1, 100);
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
                                GameScreen.drawBackground(false);
                                hud.highlight = 1;
                                GameScreen.drawText(spriteData[3], 0, 64, 19, 17);
                                hud.highlight = 0;
                                for (int i = offsets[3]; i < offsets[3] + 2 && i < 6; i++) {
                                    canvasGraphics.drawImage(images[41][0], 64, 48 + (i - offsets[3]) * (levelData[joystick][1] + 16), 17);
                                    GameScreen.drawText(spriteData[39 + i], joystick, 64, 48 + (i - offsets[3]) * (levelData[joystick][1] + 16), 17);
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
                                    soundPlayer.play(1, 1, 100);
                                    return;
                                }
                                return;
                            case 11:
                                offsets[3] = 0;
                                // Rows are cleared and the table dropped before loadTexts
                                // allocates the new one. This way, no old text stays reachable
                                // through another reference to the old table.
                                if (spriteData != null) {
                                    for (int i = 0; i < spriteData.length; i++) {
                                        spriteData[i] = null;
                                    }
                                }
                                spriteData = null;
                                spriteData = GameScreen.loadTexts(1);
                                GameScreen.createScrollBuffer(49);
                                loadStep = 0;
                                gameState = 12;
                                soundPlayer.play(4, -1, 100);
                                break helpScreen;
                            case 12:
                                break helpScreen;
                            case 13: {
                                bandImages = new Image[10];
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
                                    hud.highlight = 1;
                                    GameScreen.drawString(new String(new StringBuffer().append(i + 1).append(":").toString()), joystick,
                                            25, -1, 24);
                                    hud.highlight = 0;
                                    if (highScores[i] > 0) {
                                        buttons[0] = (byte) highNames[i][0];
                                        buttons[1] = (byte) highNames[i][1];
                                        buttons[2] = (byte) highNames[i][2];
                                        buttons[3] = 0;
                                        GameScreen.drawText(buttons, joystick, 28, -1, 20);
                                        GameScreen.drawString(new String(new StringBuffer().append(highScores[i]).append("").toString()),
                                                joystick, 118, -1, 24);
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
                                    bandImages[i] = Image.createRGBImage(pixels, 128, 10, true);
                                }
                                canvasGraphics = savedGraphics;
                                gameState = 14;
                                return;
                            }
                            case 14:
                                GameScreen.drawBackground(false);
                                hud.highlight = 1;
                                GameScreen.drawText(spriteData[2], 0, 64, 0, 17);
                                hud.highlight = 0;
                                for (int i = 0; i < 10; i++) {
                                    canvasGraphics.drawImage(bandImages[i], 0, 14 + i * (levelData[joystick][1] + 0), 20);
                                }
                                GameScreen.drawString("|", 1, 4, 114, 36);
                                if (inputBuffer[9] < 0) {
                                    gameState = 6;
                                    soundPlayer.play(1, 1, 100);
                                    for (int i = 0; i < 10; i++) {
                                        bandImages[i] = null;
                                    }
                                    bandImages = null;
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
                                    initialMaxChapter = maxChapter;
                                    animationFrame = 2;
                                    bonus = 0;
                                    gaugeLevel = 0;
                                    bombCount = 3;
                                    gameState = 27;
                                    chapter = 0;
                                    return;
                                }
                                // A saved chapter from 1 to 25 with continues left offers the
                                // continue prompt. Otherwise the chapter select opens at the
                                // highest unlocked even entry.
                                if (chapter != 0 && chapter < 26 && initialMaxChapter > 0) {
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
                                    soundPlayer.play(1, 1, 100);
                                    gameState = 16;
                                    menuIndex = 1;
                                    return;
                                }
                                if (input < 0) {
                                    soundPlayer.play(1, 1, 100);
                                    gameState = 16;
                                    menuIndex = 1;
                                    return;
                                }
                                GameScreen.drawBackground(true);
                                bonusFrames = 0;
                                carryScore = 0;
                                GameScreen.drawText(GameScreen.fitText(spriteData[22], 0, 118, -1), 0, 64, 40, 17);
                                if (menuIndex == 0) {
                                    hud.highlight = 1;
                                } else {
                                    hud.highlight = 0;
                                }
                                GameScreen.drawText(spriteData[31], joystick, 64, 40 + (levelData[joystick][1] + 6) * 2, 17);
                                if (menuIndex == 1) {
                                    hud.highlight = 1;
                                } else {
                                    hud.highlight = 0;
                                }
                                GameScreen.drawText(spriteData[32], joystick, 64, 40 + (levelData[joystick][1] + 6) * 3, 17);
                                hud.highlight = 0;
                                GameScreen.drawMessagePanel(33, false);
                                GameScreen.drawMessagePanel(29, true);
                                return;
                            }
                            case 18: {
                                GameScreen.drawBackground(true);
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
                                        initialMaxChapter = maxChapter;
                                        animationFrame = 2;
                                        bonus = 0;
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
                                hud.highlight = 1;
                                // "<" is drawn only when a lower group exists, and ">" only while
                                // the group is below the one holding maxLevel.
                                if (GameScreen.toCellCount(menuIndex) > 0) {
                                    if (GameScreen.toCellCount(menuIndex) < GameScreen.toCellCount(maxLevel)) {
                                        GameScreen.drawString(new StringBuffer().append("< ")
                                                .append(GameScreen.toCellCount(menuIndex) + 1 == 1 ? "I"
                                                : GameScreen.toCellCount(menuIndex) + 1 == 2 ? "II"
                                                : GameScreen.toCellCount(menuIndex) + 1 == 3 ? "III" : GameScreen.toCellCount(menuIndex) + 1 == 4 ? "IV" : "V")
                                                .append(" - ").append(new String(spriteData[24 + GameScreen.toCellCount(menuIndex)])).append(" >")
                                                .toString(), joystick, 64, 38, 17);
                                    } else {
                                        GameScreen.drawString(new StringBuffer().append("< ")
                                                .append(GameScreen.toCellCount(menuIndex) + 1 == 1 ? "I"
                                                : GameScreen.toCellCount(menuIndex) + 1 == 2 ? "II"
                                                : GameScreen.toCellCount(menuIndex) + 1 == 3 ? "III" : GameScreen.toCellCount(menuIndex) + 1 == 4 ? "IV" : "V")
                                                .append(" - ").append(new String(spriteData[24 + GameScreen.toCellCount(menuIndex)])).toString(), joystick,
                                                64, 38, 17);
                                    }
                                } else if (GameScreen.toCellCount(menuIndex) < GameScreen.toCellCount(maxLevel)) {
                                    GameScreen.drawString(new StringBuffer()
                                            .append(GameScreen.toCellCount(menuIndex) + 1 == 1 ? "I"
                                            : GameScreen.toCellCount(menuIndex) + 1 == 2 ? "II"
                                            : GameScreen.toCellCount(menuIndex) + 1 == 3 ? "III" : GameScreen.toCellCount(menuIndex) + 1 == 4 ? "IV" : "V").append(" - ")
                                            .append(new String(spriteData[24 + GameScreen.toCellCount(menuIndex)])).append(" >").toString(), joystick, 64,
                                            38, 17);
                                } else {
                                    GameScreen.drawString(new StringBuffer()
                                            .append(GameScreen.toCellCount(menuIndex) + 1 == 1 ? "I"
                                            : GameScreen.toCellCount(menuIndex) + 1 == 2 ? "II"
                                            : GameScreen.toCellCount(menuIndex) + 1 == 3 ? "III" : GameScreen.toCellCount(menuIndex) + 1 == 4 ? "IV" : "V").append(" - ")
                                            .append(new String(spriteData[24 + GameScreen.toCellCount(menuIndex)])).toString(), joystick, 64, 38, 17);
                                }
                                hud.highlight = 0;
                                int first;
                                // Group g lists entries from g * 6 - 2 (0 for group 0) in steps of
                                // 2. That gives two entries for group 0 and three for the others,
                                // and never goes past maxLevel. For example, group 2 lists 10, 12
                                // and 14, labelled 1 to 3.
                                for (int i = first = GameScreen.toCellCount(menuIndex) * 6 + (GameScreen.toCellCount(menuIndex) > 0 ? -2 : 0); i
                                        < first + (GameScreen.toCellCount(menuIndex) > 0 ? 6 : 4) && i <= maxLevel; i += 2) {
                                    if (i == menuIndex) {
                                        hud.highlight = 1;
                                    } else {
                                        hud.highlight = 0;
                                    }
                                    GameScreen.drawString(new StringBuffer().append(new String(spriteData[23])).append(" ")
                                            .append((i - first) / 2 + 1).toString(), joystick, 64,
                                            58 + (i - first) * (levelData[joystick][1] + 1), 17);
                                }
                                hud.highlight = 0;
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
                                // The game scene is redrawn once behind the overlay, with loaded
                                // set for that single drawGameWorld call.
                                if (actionPending) {
                                    if (gameState == 20 || gameState == 22) {
                                        menuIndex = 1;
                                    }
                                    canvasGraphics.setClip(-1, 9, 130, 99);
                                    int offsetY = 0;
                                    // Track 2 is never drawn here. Each drawn track sits below the
                                    // previous one by actorStats[t][3] * 10 pixels.
                                    for (int track = 0; track < actorCount; track++) {
                                        if (track != 2) {
                                            GameScreen.drawTrack(track, -1, 9 + offsetY);
                                            offsetY += actorStats[track][3] * 10;
                                        }
                                    }
                                    alphaLevel = 255;
                                    loaded = true;
                                    GameScreen.drawGameWorld(0);
                                    loaded = false;
                                    actionPending = false;
                                }
                                canvasGraphics.setColor(0);
                                canvasGraphics.setClip(0, 0, 128, 116);
                                // Each break overlay leads to the check below, which flags
                                // alphaLevel when the pause ends in state 29.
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
                                        GameScreen.drawMainMenu();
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
                                        GameScreen.drawMainMenu();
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
                                                GameScreen.drawString(">", joystick, 40, 33 + i * (levelData[joystick][1] + 2), 24);
                                            }
                                            GameScreen.drawText(spriteData[i + 1], joystick, 44, 33 + i * (levelData[joystick][1] + 2), 20);
                                        }
                                        int input;
                                        // Resume, restart stage, options, back to menu via the
                                        // confirm in states 21 and 22, or quit via the confirm in
                                        // states 19 and 20.
                                        if ((input = GameScreen.getInputDirection(5)) > 0) {
                                            switch (menuIndex) {
                                                case 0:
                                                    actionPending = false;
                                                    alphaLevel |= 0xFF;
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
                                            GameScreen.drawText(spriteData[6 + i], joystick, 29, 29 + (i * (levelData[joystick][1] + 2) + 3), 20);
                                        }
                                        GameScreen.drawText(spriteData[musicEnabled ? 10 : 11], joystick, 104, 29 + (0 * (levelData[joystick][1] + 2) + 3), 24);
                                        GameScreen.drawText(spriteData[soundOn ? 10 : 11], joystick, 104, 29 + (1 * (levelData[joystick][1] + 2) + 3), 24);
                                        GameScreen.drawString("> ", joystick, 27, 29 + (menuIndex * (levelData[joystick][1] + 2) + 3), 24);
                                        int input;
                                        if ((input = GameScreen.getInputDirection(4)) > 0) {
                                            switch (menuIndex) {
                                                case 0:
                                                    // Switching on with a volume of 0 restores both
                                                    // levels to 50. Switching off zeroes them and stops
                                                    // the players.
                                                    musicEnabled = !musicEnabled;
                                                    autoFire = musicEnabled;
                                                    if (!musicEnabled) {
                                                        GameScreen.stopPlayers();
                                                        musicVolume = 0;
                                                        sfxLevel = 0;
                                                    }
                                                    if (musicEnabled && musicVolume == 0) {
                                                        musicVolume = 50;
                                                        sfxLevel = 50;
                                                    }
                                                    break overlay;
                                                case 1:
                                                    soundOn = !soundOn;
                                                    if (soundOn) {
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
                                            musicEnabled = !musicEnabled;
                                            autoFire = musicEnabled;
                                            if (!musicEnabled) {
                                                GameScreen.stopPlayers();
                                                musicVolume = 0;
                                                sfxLevel = 0;
                                            }
                                            if (musicEnabled && musicVolume == 0) {
                                                musicVolume = 50;
                                                sfxLevel = 50;
                                            }
                                            break;
                                        }
                                        if (menuIndex == 1) {
                                            soundOn = !soundOn;
                                            if (soundOn) {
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
                                            GameScreen.drawText(spriteData[17 + i], joystick, 64, 32 + (i - offsets[3]) * (levelData[joystick][1] + 20), 17);
                                        }
                                        if ((offsets[0]++ & 4) != 0) {
                                            GameScreen.drawString(">", 1, 110, 87, 40);
                                        }
                                        GameScreen.drawText(spriteData[9], 1, 18, 87, 36);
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
                                        GameScreen.drawText(GameScreen.fitText(spriteData[frameNo + moveDir], 1, 87, 27), 1, 34, offsets[0] + 9 - 3 + 13, 6);
                                        debugStage = 16002;
                                        // Slides in from -27 to 0 at 3 per frame, which takes 9
                                        // frames.
                                        if (offsets[0] < 0) {
                                            offsets[0] += 3;
                                            if (offsets[0] > 0) {
                                                offsets[0] = 0;
                                            }
                                        }
                                        // cameraY sequencing: -1 starts a 10-frame wait, reaching
                                        // 0 switches to -2, and -2 waits for input. Only values of
                                        // 0 and above are counted down each frame, so -2 holds.
                                        if (offsets[0] >= 0) {
                                            if (cameraY == 0) {
                                                cameraY = -2;
                                            }
                                            if (cameraY == -1) {
                                                cameraY = 10;
                                            }
                                            if (cameraY == -2) {
                                                if ((offsets[2]++ & 4) != 0) {
                                                    debugStage = 16003;
                                                    GameScreen.drawString(">", 1, 126, 31, 40);
                                                    debugStage = 16004;
                                                }
                                                if (inputBuffer[1] >= 0 && inputBuffer[8] >= 0) {
                                                    break;
                                                }
                                                // Advances to message frameNo + moveDir. Once
                                                // moveDir reaches dropType, the dialog closes and
                                                // play resumes.
                                                if (bonusFrames == 0) {
                                                    bonusFrames = 0;
                                                    carryScore = 0;
                                                    moveDir++;
                                                    cameraY = -1;
                                                    if (moveDir >= dropType) {
                                                        gameState = 29;
                                                        portrait.anim = null;
                                                        portrait.frame = null;
                                                    }
                                                    break;
                                                }
                                                carryScore = bonusFrames;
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
                                            cameraY = 15;
                                            break;
                                        }
                                        if (timeLeft > 0) {
                                            GameScreen.drawText(spriteData[63], 0, 64, 58, 3);
                                        } else {
                                            GameScreen.drawText(spriteData[62], 0, 64, 58, 3);
                                        }
                                        if (cameraY <= 0) {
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
                                        GameScreen.drawText(spriteData[66], joystick, 64, 58 - levelData[joystick][1] + 1, 3);
                                        if (flashTimer > 0) {
                                            GameScreen.drawString(new StringBuffer().append("+ ").append(flashTimer / 10)
                                                    .append(joystick == 1 ? "\"" : "s").toString(), joystick, 64, 59, 3);
                                        }
                                        // The box grows 5 pixels of half-width and 2 of
                                        // half-height per frame. It stops after 6 frames, at 30
                                        // and 12.
                                        if (offsets[2] < 29) {
                                            offsets[0] += 2;
                                            offsets[2] += 5;
                                            cameraY = 10;
                                            break;
                                        }
                                        if (cameraY <= 0) {
                                            if ((offsets[1]++ & 2) != 0) {
                                                GameScreen.drawString(">", 1, 88, 58 + levelData[joystick][1] - 1, 40);
                                            }
                                            if (inputBuffer[1] >= 0 && inputBuffer[8] >= 0) {
                                                break;
                                            }
                                            GameScreen.clearKeys(true);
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
                                        GameScreen.drawText(spriteData[67], joystick, 64, 56, 3);
                                        if (offsets[0] < 16) {
                                            offsets[0]++;
                                            break;
                                        }
                                        if (offsets[0] == 16) {
                                            cameraY = 10;
                                            offsets[0]++;
                                            break;
                                        }
                                        if (cameraY <= 0) {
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
                                    alphaLevel |= 0xFF;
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
                                        GameScreen.loadPakImage("/SPRITE.pak", 0, 1, 3);
                                        GameScreen.loadPakImage("/SPRITE.pak", 29, 1, 3);
                                        break;
                                    }
                                    case 3: {
                                        GameScreen.loadPakImage("/SPRITE.pak", 40, 0, 1);
                                        GameScreen.loadPakImage("/SPRITE.pak", 42, 0, 1);
                                        GameScreen.loadPakImage("/SPRITE.pak", 43, 0, 1);
                                        GameScreen.loadPakImage("/SPRITE.pak", 41, 0, 1);
                                        break;
                                    }
                                    case 4: {
                                        animations2[26] = new Animation();
                                        animations2[26].init(26);
                                        GameScreen.loadPakImage("/SPRITE.pak", 26, 0, 1);
                                        cursor.anim = animations2[26];
                                        cursor.play(0);
                                        break;
                                    }
                                    case 5:
                                        if (spriteData != null) {
                                            for (int i = 0; i < spriteData.length; i++) {
                                                spriteData[i] = null;
                                            }
                                        }
                                        spriteData = null;
                                        spriteData = GameScreen.loadTexts(0);
                                        flashTimer = -1;
                                        break;
                                    case 6:
                                        GameScreen.finishLoading();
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
                                carryScore = 0;
                                hud.highlight = 0;
                                GameScreen.stopPlayers();
                                // An odd chapter skips the portrait card and goes straight to
                                // level loading.
                                if ((chapter & 1) == 1) {
                                    chunkIndex = 0;
                                    gameState = 28;
                                    return;
                                }
                                GameScreen.saveState(true, false);
                                animations2[37] = new Animation();
                                animations2[37].init(37);
                                GameScreen.loadPakImage("/SPRITE.pak", 37, 0, 1);
                                portrait.anim = animations2[37];
                                portrait.play(0);
                                offsets[0] = 1;
                                // The portrait's first pose lasts randomInRange(3, 8) * 10 frames
                                // of the cameraY countdown.
                                cameraY = GameScreen.randomInRange(3, 8) * 10;
                                flashTimer = 10;
                                // With actionPending set, the flag is consumed and the texts are
                                // reloaded through state 27 first. State 27 then comes back here.
                                if (!actionPending) {
                                    soundPlayer.play(3, 1, 100);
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
                                    GameScreen.drawText(spriteData[stageTextIds[chapter / 2][2]], joystick, 80, 1, 20);
                                    canvasGraphics.setClip(0, 0, 128, 116);
                                    int lineIndex = 0;
                                    for (int lineY = 79; lineY < 116; lineY += 2) {
                                        // lineY - 87 + 8 is lineY - 79. Blue rises from 0 at row
                                        // 79 to 255 at row 109 and is capped below that. Only odd
                                        // rows are drawn.
                                        int blue = 255 * (lineY - 87 + 8) / 30;
                                        canvasGraphics.setColor(0, 0, blue <= 255 ? blue : 255);
                                        canvasGraphics.drawLine(0, lineY, 128, lineY);
                                    }
                                    GameScreen.drawText(GameScreen.fitText(spriteData[stageTextIds[chapter / 2][0]], 1, 108, 29), 1, 5, 97, 6);
                                    GameScreen.drawString("|", 1, 4, 114, 36);
                                    actionPending = false;
                                    offsets[0] = 0;
                                }
                                if (cameraY == -1) {
                                    // When the countdown ends, the portrait alternates between
                                    // pose 1 for randomInRange(1, 3) * 10 frames and pose 0 for
                                    // randomInRange(3, 8) * 10 frames.
                                    if (portrait.mode == 0) {
                                        portrait.play(1);
                                        cameraY = GameScreen.randomInRange(1, 3) * 10;
                                    } else {
                                        portrait.play(0);
                                        cameraY = GameScreen.randomInRange(3, 8) * 10;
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
                                    if (gameOver3) {
                                        actionPending = true;
                                        focusState = 0;
                                        gameOver3 = false;
                                        gameState = 26;
                                        return;
                                    }
                                    if (inputBuffer[1] < 0 || inputBuffer[1] < 0 || inputBuffer[8] < 0) {
                                        if (bonusFrames == 0) {
                                            bonusFrames = 0;
                                            carryScore = 0;
                                            debugStage = 2001;
                                            // The portrait's image, animation and references are
                                            // dropped before the level loads.
                                            images[37][0] = null;
                                            debugStage = 2003;
                                            animations2[37].release();
                                            animations2[37] = null;
                                            debugStage = 2004;
                                            portrait.anim = null;
                                            portrait.frame = null;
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
                                            carryScore = bonusFrames;
                                            flashTimer = 5;
                                            offsets[0] = 1;
                                        }
                                    }
                                    if (inputBuffer[9] < 0) {
                                        menuIndex = 1;
                                        gameState = 26;
                                    }
                                }
                                // focusState is cleared every frame in this state, so a focus
                                // change only counts if it arrives while the dialog is open.
                                focusState = 0;
                                return;
                            case 26: {
                                // A positive focusState, set outside this method, leaves the
                                // dialog to redraw the card. gameOver3 makes the card come
                                // straight back here once it is drawn.
                                if (focusState > 0) {
                                    actionPending = true;
                                    focusState = 0;
                                    gameOver3 = true;
                                    cameraY = 0;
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
                                GameScreen.drawText(spriteData[13], 0, 64, 33, 17);
                                for (int i = 0; i < 2; i++) {
                                    GameScreen.drawText(spriteData[14 + i], 0, 64, 33 + (i + 2) * (levelData[0][1] + 1), 17);
                                }
                                GameScreen.drawString("> ", 0, 48, 33 + (menuIndex + 2) * (levelData[0][1] + 1), 24);
                                return;
                            }
                            case 27:
                                GameScreen.clearKeys(true);
                                if (spriteData != null) {
                                    for (int i = 0; i < spriteData.length; i++) {
                                        spriteData[i] = null;
                                    }
                                }
                                spriteData = null;
                                spriteData = GameScreen.loadTexts(2);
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
                                    if (chunkIndex < frameTable.length / 2) {
                                        GameScreen.drawProgress(2 * loadStep, 103, true);
                                        return;
                                    }
                                }
                                debugStage = 2001;
                                // Chapters come in pairs, so chapter / 2 + 1 numbers the pair.
                                GameScreen.drawString(new StringBuffer().append(new String(spriteData[39])).append(" ").append(chapter / 2 + 1)
                                        .toString(), 0, 64, 34, 17);
                                GameScreen.drawText(spriteData[42 + GameScreen.toCellCount(chapter)], 0, 64, 48, 17);
                                if ((chapter & 1) == 0) {
                                    // For chapters below 4 the sub-number is chapter / 2 + 1.
                                    // After that it restarts every 6. For example, 4 gives 1, 6
                                    // gives 2, 8 gives 3 and 10 gives 1.
                                    GameScreen.drawString(new StringBuffer().append(new String(spriteData[40])).append(" ")
                                            .append(chapter < 4 ? chapter / 2 + 1 : (chapter - 4) % 6 / 2 + 1).toString(), 1, 64,
                                            68, 17);
                                } else {
                                    GameScreen.drawText(spriteData[41], 1, 64, 68, 17);
                                }
                                debugStage = 2002;
                                if (loadStep < 6) {
                                    debugStage = 2003;
                                    GameScreen.loadTile(loadStep);
                                    debugStage = 2004;
                                    loadStep++;
                                    GameScreen.drawProgress(loadStep * 2, 103, true);
                                    debugStage = 2005;
                                    return;
                                }
                                debugStage = 2006;
                                // Runs once per level load, after the six tile steps and
                                // applyLevelOps and before the first chunk. The old-resource
                                // arrays are compared against the current bgImages, tileData,
                                // bandImages, images, animations2, animFrameData and animFrames.
                                if (loadStep == 6 && chunkIndex == 0) {
                                    debugStage = 2007;
                                    GameScreen.applyLevelOps();
                                    debugStage = 2008;
                                    // Release resources of the previous level that the new one does not share.
                                    for (int i = 0; oldTilesets != null && i < oldTilesets.length; i++) {
                                        for (int j = 0; j < bgImages.length && bgImages[j] != oldTilesets[i]; j++) {
                                            oldTilesets[i] = null;
                                        }
                                    }
                                    oldTilesets = null;
                                    debugStage = 2020;
                                    for (int i = 0; idMap != null && i < idMap.length; i++) {
                                        for (int j = 0; j < tileData.length && tileData[j] != idMap[i]; j++) {
                                            idMap[i] = null;
                                        }
                                    }
                                    idMap = (byte[][]) null;
                                    for (int i = 0; colorRows != null && i < colorRows.length; i++) {
                                        colorRows[i] = null;
                                    }
                                    colorRows = (int[][]) null;
                                    for (int i = 0; iconImages != null && i < iconImages.length; i++) {
                                        for (int j = 0; j < bandImages.length && bandImages[j] != iconImages[i]; j++) {
                                            iconImages[i] = null;
                                        }
                                    }
                                    iconImages = null;
                                    frameIds = null;
                                    rowIds = null;
                                    // The id tables are rebuilt to match the sizes of the current
                                    // bgImages and tileData.
                                    frameIds = new int[bgImages.length];
                                    rowIds = new int[tileData.length];
                                    for (int i = 0; bigFrames != null && i < 49; i++) {
                                        if (bigFrames[i] != null && images[i] == null) {
                                            for (int j = 0; j < 1; j++) {
                                                bigFrames[i][j] = null;
                                            }
                                            bigFrames[i] = null;
                                        }
                                    }
                                    bigFrames = (Image[][]) null;
                                    for (int i = 0; oldAnimations != null && i < oldAnimations.length; i++) {
                                        if (animations2[i] == null) {
                                            if (oldAnimations[i] != null) {
                                                oldAnimations[i].release();
                                            }
                                            oldAnimations[i] = null;
                                        }
                                    }
                                    oldAnimations = null;
                                    for (int i = 0; bossFrames != null && i < bossFrames.length; i++) {
                                        if (animFrameData[i] == null) {
                                            for (int j = 0; bossFrames[i] != null && j < bossFrames[i].length; j++) {
                                                bossFrames[i][j] = null;
                                            }
                                            bossFrames[i] = (short[][]) null;
                                        }
                                    }
                                    bossFrames = (short[][][]) null;
                                    for (int i = 0; oldAnimFrames != null && i < oldAnimFrames.length; i++) {
                                        if (animFrames[i] == null) {
                                            oldAnimFrames[i] = null;
                                        }
                                    }
                                    oldAnimFrames = (byte[][]) null;
                                    // Every image slot gets a one-element array, so later reads of
                                    // images[i][0] find null instead of failing on a missing row.
                                    for (int i = 0; i < 49; i++) {
                                        if (images[i] == null) {
                                            images[i] = new Image[1];
                                        }
                                    }
                                    enemyCount = 0;
                                }
                                if (chunkIndex < frameTable.length / 2) {
                                    GameScreen.loadChunk(chunkIndex++);
                                    // The bar is out of 103: 2 per tile step (12 for all six) plus
                                    // up to 90 spread over the chunks. For example, with 4 chunks
                                    // the bar reads 12 + 2 * 90 / 4 = 57 after the second chunk.
                                    GameScreen.drawProgress(2 * loadStep + chunkIndex * 90 / (frameTable.length / 2), 103, true);
                                    return;
                                }
                                // finishLevelLoad and prepareLevel run once, when loadStep moves
                                // from 6 to 7. After that, the blinking prompt waits for any of
                                // the ten inputs.
                                if (chunkIndex == frameTable.length / 2) {
                                    if (loadStep == 6) {
                                        GameScreen.finishLevelLoad();
                                        GameScreen.prepareLevel();
                                        loadStep++;
                                    }
                                    if ((offsets[0]++ & 4) != 0) {
                                        GameScreen.drawText(spriteData[12], 1, 64, 92, 17);
                                    }
                                    debugStage = 215;
                                    if (inputBuffer[6] >= 0 && inputBuffer[7] >= 0 && inputBuffer[5] >= 0 && inputBuffer[4] >= 0 && inputBuffer[1] >= 0
                                            && inputBuffer[2] >= 0 && inputBuffer[3] >= 0 && inputBuffer[0] >= 0 && inputBuffer[8] >= 0 && inputBuffer[9] >= 0) {
                                        return;
                                    }
                                    alphaLevel = 255;
                                    actionPending = false;
                                    // Every track restarts at position 0 with entry 4 at 140.
                                    // Tracks with a negative entry 8 start from the far end
                                    // instead.
                                    for (int track = 0; track < actorCount; track++) {
                                        actorStats[track][0] = 0;
                                        actorStats[track][1] = 0;
                                        actorStats[track][4] = 140;
                                        actorStats[track][5] = 0;
                                        actorStats[track][6] = 0;
                                        if (actorStats[track][8] < 0) {
                                            // A track whose entry 8 is negative starts 13 short of
                                            // its last segment's entry 2. Entry 0 stores that
                                            // times 10 and entry 6 the same value shifted by 8.
                                            // For example, a last value of 113 gives 100, entry 0
                                            // of 1000 and entry 6 of 256000.
                                            int endPos = animations[track][animations[track].length - 1][2] - 13;
                                            actorStats[track][0] = endPos * 10;
                                            actorStats[track][1] = 0;
                                            actorStats[track][4] = 140;
                                            actorStats[track][5] = 0;
                                            actorStats[track][6] = endPos * 10 << 8;
                                            int seg;
                                            for (seg = 0; endPos > animations[track][seg][2] && seg != animations[track].length - 1; seg++) {}
                                            actorStats[track][10] = seg;
                                        }
                                        actorStats[track][10] = 0;
                                    }
                                    if (player == null) {
                                        player = new Sprite(7);
                                    }
                                    if (enemySprite == null) {
                                        enemySprite = new Sprite(0);
                                    }
                                    if (bulletActor == null) {
                                        bulletActor = new Sprite(0);
                                    }
                                    if (aimActor == null) {
                                        aimActor = new Sprite(0);
                                    }
                                    debugStage = 216;
                                    player.setup(0, -3843, 15360, 2, false);
                                    debugStage = 217;
                                    enemySprite.setup(1, -3843, 15360, -1, false);
                                    debugStage = 218;
                                    bulletActor.setup(2, 2, 10, -1, true);
                                    debugStage = 219;
                                    aimActor.setup(3, 6397, 15360, -1, false);
                                    autoPlay = true;
                                    bonusGiven = true;
                                    cycleFlag = 0;
                                    GameScreen.stopPlayers();
                                    cursor.anim = animations2[1];
                                    cursor.play(8);
                                    // Even chapters start with track 9 and odd chapters with track
                                    // 6.
                                    if ((chapter & 1) == 0) {
                                        soundPlayer.play(9, 1, 100);
                                    } else {
                                        soundPlayer.play(6, 1, 100);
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
                                    alphaLevel = 255;
                                    return;
                                }
                                int shake;
                                if (alertLevel >= 0) {
                                    // Horizontal shake that shrinks to nothing. The pattern is +a,
                                    // 0, -a with a = alertLevel / 3. For example, 14 gives 4, 13
                                    // gives 0, 12 gives -4, 11 gives 3, and so on until 0.
                                    // alertLevel then drops to -1 and the shake stops.
                                    shake = alertLevel / 3 * (alertLevel % 3 - 1);
                                    alertLevel--;
                                    canvasGraphics.setClip(0, 9, 128, 99);
                                    canvasGraphics.setColor(0);
                                    canvasGraphics.fillRect(0, 9, -1, 99);
                                    canvasGraphics.fillRect(129, 9, -1, 99);
                                } else {
                                    shake = 0;
                                }
                                if (mode > 0) {
                                    mode--;
                                }
                                if (delayTimer > 0) {
                                    delayTimer--;
                                }
                                // mode counts down one per frame. Each time it reaches 1, one
                                // combo is consumed, and reloading 21 spaces these steps 20 frames
                                // apart.
                                if (mode == 1 && comboCount > 0) {
                                    comboCount--;
                                    if (animationFrame < 0) {
                                        animationFrame++;
                                        alphaLevel |= 2;
                                    }
                                    if (animationFrame < 0 || comboCount > 0) {
                                        mode = 21;
                                    }
                                }
                                canvasGraphics.setClip(-1, 9, 130, 99);
                                // The shake shifts only the track layers. It must be undone before
                                // the world update, and drawGameWorld receives it as an argument
                                // instead.
                                canvasGraphics.translate(shake, 0);
                                int trackY = 0;
                                for (int track = 0; track < actorCount; track++) {
                                    if (track != 2) {
                                        debugStage = 301 + track + 1;
                                        GameScreen.drawTrack(track, -1, 9 + trackY);
                                        trackY += actorStats[track][3] * 10;
                                    }
                                }
                                canvasGraphics.translate(-shake, 0);
                                debugStage = 4;
                                GameScreen.updateWorld();
                                debugStage = 5;
                                // The wave advances only when every sprite in group 6 has reached
                                // actions[4]. An empty group never triggers it.
                                if (activeSprites[6] != null) {
                                    int busy = 0;
                                    for (Sprite sprite = activeSprites[6]; sprite != null; sprite = sprite.next) {
                                        if (sprite.action != sprite.actions[4]) {
                                            busy = 1;
                                            break;
                                        }
                                    }
                                    if (busy == 0) {
                                        GameScreen.advanceWave();
                                    }
                                }
                                // updateWorld or advanceWave may switch to level loading (state
                                // 28). In that case the rest of the frame is skipped.
                                if (gameState == 28) {
                                    return;
                                }
                                debugStage = 6;
                                GameScreen.updateGame();
                                if (activeSprites[2] == null) {
                                    groupCount = 0;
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
                                hpMax = (short) (-1 + (camX - aimActor.bounds[6] >> 8));
                                debugStage = 64;
                                mpMax = (short) (9 + (camY >> 8));
                                debugStage = 7;
                                player.update();
                                enemySprite.update();
                                debugStage = 8;
                                bulletActor.update();
                                for (int group = 0; group < 6; group++) {
                                    debugStage = 9000 + group * 100;
                                    Sprite sprite = activeSprites[group];
                                    debugStage = 9000 + group * 100 + 1;
                                    while (sprite != null) {
                                        debugStage = 9000 + group * 100 + 2;
                                        // The next link is read before removeSprite unlinks the
                                        // sprite. Removed sprites go to pool group + 7, so groups
                                        // 0 to 5 use pools 7 to 12 and group 6 uses pool 13.
                                        if (sprite.update()) {
                                            debugStage = 9000 + group * 100 + 3;
                                            Sprite removed = sprite;
                                            sprite = sprite.next;
                                            GameScreen.removeSprite(group, removed);
                                            debugStage = 9000 + group * 100 + 4;
                                            GameScreen.recycleSprite(group + 7, removed);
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
                                Sprite sprite = activeSprites[6];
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
                                        GameScreen.removeSprite(6, removed);
                                        GameScreen.recycleSprite(13, removed);
                                        continue;
                                    }
                                    sprite = sprite.next;
                                }
                                canvasGraphics.setClip(-1, 9, 130, 99);
                                GameScreen.drawGameWorld(shake);
                                debugStage = 24;
                                if (!autoPlay) {
                                    GameScreen.drawHud();
                                } else {
                                    // drawHud runs with setSpeed(0). Afterwards setSpeed gets
                                    // entry 7 of the player's stats divided by 10.
                                    int speed = actorStats[playerIndex][7] / 10;
                                    GameScreen.setSpeed(0);
                                    GameScreen.drawHud();
                                    GameScreen.setSpeed(speed);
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
                                        // bonusGiven clear. Using one sets bonusGiven, and stage
                                        // start also sets it.
                                        if (bombCount > 0 && !autoPlay && !bonusGiven) {
                                            GameScreen.stopPlayers();
                                            soundPlayer.play(9, 1, 100);
                                            bombCount--;
                                            bonusGiven = true;
                                            alphaLevel |= 0x10;
                                            alertLevel = 14;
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
                                moveDir = 0;
                                cameraY = 0;
                                portrait.anim = animations2[lastInput];
                                portrait.play(lastScreen);
                                gameState = 34;
                                return;
                            case 35:
                                offsets[3] = 0;
                                gameState = 36;
                                soundPlayer.play(5, 1, 100);
                                return;
                            case 37:
                                // Continue screen. offsets[0] counts down from 9, one step per 10
                                // frames, and the game ends at state 43 when it goes below 0.
                                // initialMaxChapter is the number of continues left.
                                offsets[0] = 9;
                                cameraY = 10;
                                menuIndex = 0;
                                if (initialMaxChapter > 0) {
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
                                GameScreen.drawText(spriteData[64], 0, 64, 28, 3);
                                // cameraY is 9 only on the first frame after each reset to 10, so
                                // the white square flashes once per count.
                                if (cameraY == 9) {
                                    canvasGraphics.setColor(16777215);
                                    canvasGraphics.fillRect(58, 38, 14, 14);
                                }
                                GameScreen.drawString(new StringBuffer().append("").append(offsets[0]).toString(), 0, 64, 43, 3);
                                if (menuIndex == 0) {
                                    GameScreen.drawString(new StringBuffer().append("> ").append(new String(spriteData[14])).append(" <")
                                            .toString(), 0, 64, 46 + levelData[0][1], 17);
                                    GameScreen.drawText(spriteData[15], 0, 64, 40 + (6 + levelData[0][1]) * 2, 17);
                                } else {
                                    GameScreen.drawText(spriteData[14], 0, 64, 46 + levelData[0][1], 17);
                                    GameScreen.drawString(new StringBuffer().append("> ").append(new String(spriteData[15])).append(" <")
                                            .toString(), 0, 64, 40 + (6 + levelData[0][1]) * 2, 17);
                                }
                                GameScreen.drawString(new StringBuffer().append(new String(spriteData[65])).append(initialMaxChapter).toString(), 1, 64,
                                        112, 33);
                                if (cameraY <= 0) {
                                    offsets[0]--;
                                    cameraY = 10;
                                    if (offsets[0] < 0) {
                                        GameScreen.stopPlayers();
                                        gameState = 43;
                                        initialMaxChapter = 0;
                                        return;
                                    }
                                }
                                int input;
                                // Accepting with continues left spends one and restarts the stage.
                                // Without any, each accept just speeds up the countdown.
                                if ((input = GameScreen.getInputDirection(2)) > 0) {
                                    GameScreen.stopPlayers();
                                    if (menuIndex == 0) {
                                        if (initialMaxChapter > 0) {
                                            initialMaxChapter--;
                                            GameScreen.restartStage();
                                            return;
                                        }
                                        offsets[0]--;
                                        if (offsets[0] < 0) {
                                            gameState = 43;
                                            initialMaxChapter = 0;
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
                                alphaLevel |= 4;
                                GameScreen.computeBonus();
                                gameState = 40;
                                return;
                            case 41:
                                offsets[0] = 0;
                                soundPlayer.play(8, 1, 100);
                                gameState = 42;
                                return;
                            case 43: {
                                // Only a score at least equal to the lowest of the ten entries
                                // reaches name entry.
                                if (bonus >= highScores[9]) {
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
                                cameraY = 50;
                                soundPlayer.play(4, -1, 100);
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
                                    GameScreen.drawText(spriteData[69], joystick, 64, 58, 3);
                                    if (cameraY >= 0 && inputBuffer[1] >= 0 && inputBuffer[8] >= 0) {
                                        return;
                                    }
                                    canvasGraphics.setClip(0, 0, 128, 116);
                                    canvasGraphics.setColor(0);
                                    canvasGraphics.fillRect(0, 0, 128, 116);
                                    loadStep++;
                                    if (spriteData != null) {
                                        for (int i = 0; i < spriteData.length; i++) {
                                            spriteData[i] = null;
                                        }
                                    }
                                    spriteData = null;
                                    spriteData = GameScreen.loadTexts(1);
                                    GameScreen.drawText(spriteData[81], joystick, 64, 2, 17);
                                    return;
                                }
                                if (actionPending) {
                                    canvasGraphics.setColor(0);
                                    canvasGraphics.fillRect(0, 0, 128, 55);
                                    GameScreen.drawText(spriteData[81], joystick, 64, 2, 17);
                                    actionPending = false;
                                }
                                canvasGraphics.setColor(0);
                                canvasGraphics.fillRect(0, 55, 128, 61);
                                GameScreen.drawMessagePanel(80, false);
                                // The screen is left on input 8 or when scrollText reports it is
                                // done.
                                boolean done = GameScreen.scrollText(true, 0);
                                if (inputBuffer[8] >= 0 && !done) {
                                    return;
                                }
                                if (spriteData != null) {
                                    for (int i = 0; i < spriteData.length; i++) {
                                        spriteData[i] = null;
                                    }
                                }
                                spriteData = null;
                                spriteData = GameScreen.loadTexts(2);
                                if (!done) {
                                    bufferGraphics = null;
                                    bandImages[0] = null;
                                    bandImages = null;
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
                                savedScore = bonus;
                                bonus = 0;
                                flashTimer = 20;
                                gameState = 48;
                                actionPending = true;
                                // Falls through into state 48 in the same frame, with
                                // actionPending set for the first full draw.
                                soundPlayer.play(7, 1, 100);
                            case 48:
                                if (inputBuffer[9] < 0) {
                                    menuIndex = 1;
                                    gameState = 49;
                                    return;
                                }
                                if (actionPending) {
                                    soundPlayer.play(7, 1, 100);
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
                                    bonus = 0;
                                    offsets[2] = 0;
                                    if (stats[6] > 0) {
                                        bonus += enemyRating * 100;
                                        offsets[2] += enemyRating;
                                    }
                                    bonus += stats[4] * 50;
                                    if (stats[3] > 0) {
                                        bonus += pickupRating * 500;
                                        offsets[2] += (short) pickupRating;
                                    }
                                    bonus += stats[1] * 100;
                                    offsets[2] += (short) (stats[1] / 5);
                                    if (stats[0] < 2000) {
                                        bonus += timeRating * 100;
                                    }
                                    // offsets[2] sums the rating points, and the text shown is
                                    // spriteData[55 + offsets[0]], capped at index 61. For
                                    // example, 20 points gives (20 - 3) / 3 = 5, which is text 60.
                                    // 30 points gives 9, which is capped to 6.
                                    offsets[0] = (short) ((offsets[2] > 3 ? offsets[2] - 3 : (int) offsets[2]) / 3 < 6
                                            ? (offsets[2] > 3 ? offsets[2] - 3 : (int) offsets[2]) / 3 : 6);
                                    GameScreen.drawText(spriteData[47], 0, 64, 5, 17);
                                    if (finishedFlag == 0) {
                                        GameScreen.drawText(spriteData[48], 1, 1, 20, 20);
                                        GameScreen.drawString(new StringBuffer().append(stats[5]).append("/").append(stats[6]).toString(), 1,
                                                77, 20, 20);
                                        GameScreen.drawString(new StringBuffer().append(enemyRating * 100).append("").toString(), 1, 127, 20, 24);
                                        GameScreen.drawText(spriteData[49], 1, 1, 29, 20);
                                        GameScreen.drawString(new StringBuffer().append("+").append(stats[4]).append("").toString(), 1, 77,
                                                29, 20);
                                        GameScreen.drawString(new StringBuffer().append(stats[4] * 50).append("").toString(), 1, 127, 29,
                                                24);
                                        GameScreen.drawText(spriteData[50], 1, 1, 38, 20);
                                        GameScreen.drawString(new StringBuffer().append(stats[2]).append("/").append(stats[3]).toString(), 1,
                                                77, 38, 20);
                                        GameScreen.drawString(new StringBuffer().append(pickupRating * 500).append("").toString(), 1, 127, 38, 24);
                                        GameScreen.drawText(spriteData[51], 1, 1, 47, 20);
                                        GameScreen.drawString(new StringBuffer().append("").append(stats[1]).toString(), 1, 77, 47, 20);
                                        GameScreen.drawString(new StringBuffer().append(stats[1] * 100).append("").toString(), 1, 127, 47,
                                                24);
                                        GameScreen.drawText(spriteData[52], 1, 1, 56, 20);
                                        GameScreen.drawString(new StringBuffer().append("").append(stats[0]).toString(), 1, 77, 56, 20);
                                        GameScreen.drawString(new StringBuffer().append(timeRating * 100).append("").toString(), 1, 127, 56, 24);
                                        GameScreen.drawText(spriteData[53], 1, 1, 74, 20);
                                        GameScreen.drawString(new StringBuffer().append(bonus).append("").toString(), 1, 127, 74, 24);
                                    } else {
                                        GameScreen.drawText(GameScreen.fitText(spriteData[55 + offsets[0]], 0, 118, -1), 0, 64, 58, 3);
                                        System.out.println("1");
                                    }
                                    if (gameOver3) {
                                        actionPending = true;
                                        focusState = 0;
                                        gameOver3 = false;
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
                                        GameScreen.drawText(spriteData[47], 0, 64, 10, 17);
                                        GameScreen.drawText(GameScreen.fitText(spriteData[55 + offsets[0]], 0, 118, -1), 0, 64, 58, 3);
                                        System.out.println("3");
                                        if (gameOver3) {
                                            actionPending = true;
                                            focusState = 0;
                                            gameOver3 = false;
                                            gameState = 49;
                                            return;
                                        }
                                    } else if (flashTimer < 0) {
                                        finishedFlag = 0;
                                        loadStep = 1;
                                        chunkIndex = 0;
                                        focusState = 0;
                                        gameState = 24;
                                        GameScreen.stopPlayers();
                                        GameScreen.clearKeys(true);
                                        // Adds the stage bonus back onto the parked score, so
                                        // bonus again holds the running total.
                                        savedScore += bonus;
                                        bonus = savedScore;
                                        if (chapter >= 26) {
                                            player.setup(0, -2, 6, -1, true);
                                            player.controller.play(12);
                                            enemySprite.setup(1, -2, 6, -1, true);
                                            enemySprite.controller.play(14);
                                            bulletActor.setup(2, 2, 10, -1, true);
                                            bulletActor.controller.play(0);
                                            player.priority = 30;
                                            enemySprite.priority = 30;
                                            bulletActor.priority = 30;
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
                                // A positive focusState, set outside this method, abandons the
                                // dialog. The result screen is redrawn with gameOver3 set, and
                                // that reopens this dialog on its next full redraw.
                                if (focusState > 0) {
                                    actionPending = true;
                                    focusState = 0;
                                    gameOver3 = true;
                                    cameraY = 0;
                                    gameState = 48;
                                    offsets[0] = 1;
                                    return;
                                }
                                int input;
                                if ((input = GameScreen.getInputDirection(2)) > 0) {
                                    if (menuIndex == 0) {
                                        loadStep = 0;
                                        savedScore += bonus;
                                        bonus = savedScore;
                                        gameState = 23;
                                        GameScreen.clearLevel(true);
                                        GameScreen.saveState(true, false);
                                    } else {
                                        actionPending = true;
                                        gameState = 48;
                                        offsets[1] = -1;
                                    }
                                    GameScreen.resetInput();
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
                                GameScreen.drawText(spriteData[13], 0, 64, 33, 17);
                                for (int i = 0; i < 2; i++) {
                                    GameScreen.drawText(spriteData[14 + i], 0, 64, 33 + (i + 2) * (levelData[0][1] + 1), 17);
                                }
                                GameScreen.drawString("> ", 0, 48, 33 + (menuIndex + 2) * (levelData[0][1] + 1), 24);
                                return;
                            }
                            case 50:
                                offsets[2] = 0;
                                offsets[0] = 0;
                                // highScores is kept in descending order. A score equal to an
                                // existing entry is placed above it.
                                while (offsets[0] < 10 && bonus < highScores[offsets[0]]) {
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
                                    highNames[i][0] = highNames[i - 1][0];
                                    highNames[i][1] = highNames[i - 1][1];
                                    highNames[i][2] = highNames[i - 1][2];
                                }
                                highNames[offsets[0]][0] = 'A';
                                highNames[offsets[0]][1] = 'A';
                                highNames[offsets[0]][2] = 'A';
                                highScores[offsets[0]] = bonus;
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
                                    GameScreen.drawText(spriteData[23], 0, 64, 0, 17);
                                    for (int i = 0; i < 10; i++) {
                                        GameScreen.drawString(new String(new StringBuffer().append(i + 1).append(":").toString()), joystick,
                                                25, 14 + i * (levelData[joystick][1] + 0), 24);
                                        // While a letter is being chosen, the edited row's name is
                                        // skipped because it is drawn separately below.
                                        if (i != offsets[0] || offsets[2] > 2) {
                                            buttons[0] = (byte) highNames[i][0];
                                            buttons[1] = (byte) highNames[i][1];
                                            buttons[2] = (byte) highNames[i][2];
                                            buttons[3] = 0;
                                            GameScreen.drawText(buttons, joystick, 28, 14 + i * (levelData[joystick][1] + 0), 20);
                                        }
                                        GameScreen.drawString(new String(new StringBuffer().append(highScores[i]).append(" ").toString()), joystick,
                                                118, 14 + i * (levelData[joystick][1] + 0), 24);
                                        GameScreen.drawString("", 1, 128, 14 + i * (levelData[joystick][1] + 0), 24);
                                    }
                                    actionPending = false;
                                    if (offsets[2] == 3) {
                                        offsets[2]++;
                                    }
                                }
                                if (offsets[2] <= 2) {
                                    // Clear three character cells plus two pixels so the edited
                                    // letters can be redrawn without leftovers. levelData[f][3]
                                    // serves as the cell width and levelData[f][1] as the line
                                    // height.
                                    canvasGraphics.setClip(28, 14 + offsets[0] * (levelData[joystick][1] + 0), 3 * levelData[joystick][3], levelData[joystick][1] + 0 + 2);
                                    canvasGraphics.setColor(0);
                                    canvasGraphics.fillRect(28, 14 + offsets[0] * (levelData[joystick][1] + 0), 3 * levelData[joystick][3], levelData[joystick][1] + 0 + 2);
                                    GameScreen.drawString(new StringBuffer().append("").append(highNames[offsets[0]][0]).toString(), joystick, 28,
                                            14 + offsets[0] * (levelData[joystick][1] + 0), 20);
                                    GameScreen.drawString(new StringBuffer().append("").append(highNames[offsets[0]][1]).toString(), joystick,
                                            28 + levelData[joystick][3], 14 + offsets[0] * (levelData[joystick][1] + 0), 20);
                                    GameScreen.drawString(new StringBuffer().append("").append(highNames[offsets[0]][2]).toString(), joystick,
                                            28 + levelData[joystick][3] * 2, 14 + offsets[0] * (levelData[joystick][1] + 0), 20);
                                    // The underscore sits 5 pixels lower, under the letter at
                                    // position offsets[2].
                                    GameScreen.drawString("_", joystick, 28 + offsets[2] * levelData[joystick][3], 19 + offsets[0] * (levelData[joystick][1] + 0), 20);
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
                                    if (highNames[offsets[0]][offsets[2]] == 'A') {
                                        highNames[offsets[0]][offsets[2]] = '9';
                                        return;
                                    }
                                    if (highNames[offsets[0]][offsets[2]] == ' ') {
                                        highNames[offsets[0]][offsets[2]] = 'Z';
                                        return;
                                    }
                                    if (highNames[offsets[0]][offsets[2]] == '0') {
                                        highNames[offsets[0]][offsets[2]] = ' ';
                                        return;
                                    }
                                    highNames[offsets[0]][offsets[2]]--;
                                    return;
                                }
                                if (inputBuffer[7] < 0) {
                                    if (highNames[offsets[0]][offsets[2]] == 'Z') {
                                        highNames[offsets[0]][offsets[2]] = ' ';
                                        return;
                                    }
                                    if (highNames[offsets[0]][offsets[2]] == ' ') {
                                        highNames[offsets[0]][offsets[2]] = '0';
                                        return;
                                    }
                                    if (highNames[offsets[0]][offsets[2]] == '9') {
                                        highNames[offsets[0]][offsets[2]] = 'A';
                                        return;
                                    }
                                    highNames[offsets[0]][offsets[2]]++;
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
                                    cameraY = 10;
                                    return;
                                }
                                // The table is saved and then reloaded from storage before
                                // returning to the menu reload.
                                if (cameraY < 0) {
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
                                    soundPlayer.play(1, 1, 100);
                                    gameState = 7;
                                    menuIndex = 0;
                                    return;
                                }
                                if (input < 0) {
                                    soundPlayer.play(1, 1, 100);
                                    gameState = 7;
                                    menuIndex = 0;
                                    return;
                                }
                                GameScreen.drawBackground(true);
                                GameScreen.drawText(spriteData[38], 0, 64, 40, 17);
                                if (menuIndex == 0 && (offsets[0] & 4) != 0) {
                                    hud.highlight = 1;
                                } else {
                                    hud.highlight = 0;
                                }
                                GameScreen.drawText(spriteData[31], 0, 64, 40 + (levelData[0][1] + 6) * 2, 17);
                                if (menuIndex == 1 && (offsets[0] & 4) != 0) {
                                    hud.highlight = 1;
                                } else {
                                    hud.highlight = 0;
                                }
                                GameScreen.drawText(spriteData[32], 0, 64, 40 + (levelData[0][1] + 6) * 3, 17);
                                hud.highlight = 0;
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
                        GameScreen.drawBackground(true);
                        if (menuIndex == 0) {
                            hud.highlight = 1;
                        } else {
                            hud.highlight = 0;
                        }
                        GameScreen.drawText(spriteData[20], 0, 64, 40, 17);
                        if (menuIndex == 1) {
                            hud.highlight = 1;
                        } else {
                            hud.highlight = 0;
                        }
                        GameScreen.drawText(spriteData[21], 0, 64, 40 + (levelData[0][1] + 6), 17);
                        hud.highlight = 0;
                        GameScreen.drawMessagePanel(33, false);
                        GameScreen.drawMessagePanel(29, true);
                        return;
                    }
                    // Help text screen.
                    GameScreen.drawBackground(true);
                    // When the help text finishes, the menu texts are restored and the menu is set
                    // up again.
                    if (GameScreen.scrollText(false, 0)) {
                        gameState = 6;
                        GameScreen.stopPlayers();
                        if (spriteData != null) {
                            for (int i = 0; i < spriteData.length; i++) {
                                spriteData[i] = null;
                            }
                        }
                        spriteData = null;
                        spriteData = GameScreen.loadTexts(0);
                        GameScreen.stopPlayers();
                        return;
                    }
                    GameScreen.drawMessagePanel(79, true);
                    if (inputBuffer[9] < 0) {
                        GameScreen.stopPlayers();
                        soundPlayer.play(1, 1, 100);
                        gameState = 6;
                        if (spriteData != null) {
                            for (int i = 0; i < spriteData.length; i++) {
                                spriteData[i] = null;
                            }
                        }
                        spriteData = null;
                        spriteData = GameScreen.loadTexts(0);
                        bufferGraphics = null;
                        bandImages[0] = null;
                        bandImages = null;
                        bufferRows = null;
                        bufferRow = null;
                        System.gc();
                        return;
                    }
                    return;
                }
                // Options screen.
                GameScreen.drawBackground(false);
                hud.highlight = 1;
                GameScreen.drawText(spriteData[4], 0, 64, 19, 17);
                hud.highlight = 0;
                for (int i = 0; i < 4; i++) {
                    canvasGraphics.drawImage(images[41][0], 64, 53 + i * (levelData[joystick][1] + 4), 17);
                    GameScreen.drawText(spriteData[7 + i], joystick, 8, 53 + (i * (levelData[joystick][1] + 4) + 1), 20);
                }
                GameScreen.drawText(spriteData[11 + difficulty], joystick, 120, 53 + (0 * (levelData[joystick][1] + 4) + 1), 24);
                GameScreen.drawString(new StringBuffer().append("< ").append(maxChapter).append(" >").toString(), joystick, 120,
                        53 + (1 * (levelData[joystick][1] + 4) + 1), 24);
                // Volumes 0, 25, 50 and 75 select texts 16 to 19.
                GameScreen.drawText(spriteData[16 + musicVolume / 25], joystick, 120, 53 + (2 * (levelData[joystick][1] + 4) + 1), 24);
                GameScreen.drawText(spriteData[soundOn ? 14 : 15], joystick, 120, 53 + 3 * (levelData[joystick][1] + 4) + 1, 24);
                if ((offsets[0] & 4) != 0) {
                    hud.highlight = 1;
                    switch (menuIndex) {
                        case 0:
                            GameScreen.drawText(spriteData[11 + difficulty], joystick, 120, 53 + (0 * (levelData[joystick][1] + 4) + 1), 24);
                            break;
                        case 1:
                            GameScreen.drawString(new StringBuffer().append("< ").append(maxChapter).append(" >").toString(), joystick, 120,
                                    53 + (1 * (levelData[joystick][1] + 4) + 1), 24);
                            break;
                        case 2:
                            GameScreen.drawText(spriteData[16 + musicVolume / 25], joystick, 120, 53 + (2 * (levelData[joystick][1] + 4) + 1), 24);
                            break;
                        case 3:
                            GameScreen.drawText(spriteData[soundOn ? 14 : 15], joystick, 120, 53 + 3 * (levelData[joystick][1] + 4) + 1, 24);
                            break;
                        default:
                            break;
                    }
                    hud.highlight = 0;
                }
                GameScreen.drawMessagePanel(29, true);
                GameScreen.drawMessagePanel(33, false);
                int input;
                if ((input = GameScreen.getInputDirection(4)) < 0) {
                    soundPlayer.play(1, 1, 100);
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
                            difficulty = (byte) (difficulty == 0 ? 2 : difficulty - 1);
                            break;
                        }
                        difficulty = (byte) (difficulty == 2 ? 0 : difficulty + 1);
                        break;
                    case 1:
                        if (inputBuffer[5] < 0) {
                            // Left cycles 3 to 8 to 5 to 3. Right cycles 3 to 5 to 8 to 3. Any
                            // other value becomes 5 or 3.
                            maxChapter = (byte) (maxChapter == 3 ? 8 : maxChapter == 5 ? 3 : 5);
                            break;
                        }
                        maxChapter = (byte) (maxChapter == 3 ? 5 : maxChapter == 5 ? 8 : 3);
                        break;
                    case 2:
                        if (inputBuffer[5] < 0) {
                            // The volume moves in steps of 25 between 0 and 75. Reaching 0
                            // switches music off and stops the players. sfxLevel follows the
                            // volume and autoFire follows musicEnabled.
                            musicVolume -= 25;
                            if (musicVolume <= 0) {
                                musicVolume = 0;
                                musicEnabled = false;
                                GameScreen.stopPlayers();
                            }
                            sfxLevel = musicVolume;
                            autoFire = musicEnabled;
                            break;
                        }
                        musicEnabled = true;
                        musicVolume += 25;
                        if (musicVolume >= 75) {
                            musicVolume = 75;
                        }
                        sfxLevel = musicVolume;
                        autoFire = musicEnabled;
                        break;
                    case 3:
                        soundOn = !soundOn;
                        if (soundOn) {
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
                GameScreen.drawBackground(false);
                canvasGraphics.drawImage(images[40][0], 64, offsets[3], 17);
                byte savedHighlight = hud.highlight;
                hud.highlight = 1;
                if (currentMessage != null) {
                    GameScreen.drawString(currentMessage, joystick, 64, offsets[3] + images[40][0].getHeight() - 3, 17);
                }
                if (inputBuffer[6] < 0 || inputBuffer[7] < 0 || inputBuffer[5] < 0 || inputBuffer[4] < 0 || inputBuffer[1] < 0 || inputBuffer[2] < 0 || inputBuffer[3] < 0
                        || inputBuffer[0] < 0) {
                    offsets[3] = 19;
                }
                hud.highlight = savedHighlight;
                return;
            }
            GameScreen.drawBackground(true);
            for (int i = 0; i < 6; i++) {
                if (i == menuIndex && (offsets[0] & 4) != 0) {
                    hud.highlight = 1;
                } else {
                    hud.highlight = 0;
                }
                canvasGraphics.drawImage(images[41][0], 64, 38 + i * (levelData[0][1] + 2), 17);
                GameScreen.drawText(spriteData[1 + i], 0, 64, 38 + (i * (levelData[0][1] + 2) + 1), 17);
            }
            hud.highlight = 0;
            GameScreen.drawMessagePanel(33, false);
            // 400 is Player.STARTED. The menu track restarts when none of the first three players
            // is playing.
            if (players[2].getState() != 400 && players[1].getState() != 400 && players[0].getState() != 400) {
                GameScreen.stopPlayers();
                soundPlayer.play(0, 1, 100);
            }
            int input;
            if ((input = GameScreen.getInputDirection(6)) > 0) {
                soundPlayer.play(2, 1, 100);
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
        GameScreen.drawBackground(true);
        if (currentMessage == null) {
            currentMessage = new String(spriteData[37]);
        }
        if ((offsets[0] & 4) != 0) {
            hud.highlight = 1;
        } else {
            hud.highlight = 0;
        }
        GameScreen.drawText(spriteData[36], joystick, 64, 87, 3);
        byte savedHighlight = hud.highlight;
        hud.highlight = 1;
        GameScreen.drawString(currentMessage, joystick, 64, 43 + images[40][0].getHeight() / 2 - 3, 17);
        hud.highlight = savedHighlight;
        // 400 is Player.STARTED. The title track restarts once the first player stops.
        if (players[0].getState() != 400) {
            GameScreen.stopPlayers();
            soundPlayer.play(0, 1, 100);
        }
        if (inputBuffer[6] < 0 || inputBuffer[7] < 0 || inputBuffer[5] < 0 || inputBuffer[4] < 0 || inputBuffer[1] < 0 || inputBuffer[2] < 0 || inputBuffer[3] < 0 || inputBuffer[0] < 0
                || inputBuffer[8] < 0 || inputBuffer[9] < 0) {
            gameState = 6;
            return;
        }
    }

    static {
        loaded = false;
        frameOrder = new int[]{0, 2, 1, 3, 5, 4, 7, 6};
        selectedIndex = -1;
        accumTime = 0L;
        animations2 = null;
        cursor = new InputHandler(null);
        images = (Image[][])null;
        bufferGraphics = null;
        bufferRows = null;
        bufferRow = null;
        bgImages = null;
        bandImages = null;
        tileData = (byte[][])null;
        actorStats = (int[][])null;
        actionPending = false;
        canvasGraphics = null;
        clockTicks = 0;
        nowMs = 0L;
        cameraY = 0;
        frameStamp = 0L;
        animating = true;
        menuIndex = 0;
        loadStep = 0;
        soundOn = true;
        counter = 0;
        hud = new InputHandler(null);
        alphaLevel = 0;
        offsets = new short[4];
        barValues = new byte[8][2];
        comboCount = 0;
        mode = 0;
        delayTimer = -1;
        level = 0;
        autoPlay = true;
        alertLevel = 0;
        bonusGiven = false;
        cycleFlag = 0;
        bombCount = 0;
        timeLeft = 0;
        flashTimer = 0;
        buttons = new byte[4];
        bonus = 0;
        animationFrame = 2;
        savedScore = 0;
        stats = new int[7];
        difficulty = 0;
        chapter = 0;
        maxChapter = 3;
        // A static field read through a null-typed expression does not dereference it. This reads
        // maxChapter, which was set to 3 just above.
        initialMaxChapter = ((GameScreen)null).maxChapter;
        maxLevel = 0;
        highScores = new int[10];
        highNames = new char[10][3];
        frameTable = null;
        animations = (short[][][])null;
        groupCount = 0;
        cooldown = 0;
        gaugeLevel = 0;
        player = null;
        enemySprite = null;
        bulletActor = null;
        aimActor = null;
        camX = 0;
        camY = 0;
        hpMax = 0;
        mpMax = 0;
        cursorSprite = null;
        activeSprites = null;
        animFrames = (byte[][])null;
        animFrameData = (short[][][])null;
        frameNo = 0;
        moveDir = 0;
        dropType = 0;
        lastInput = -1;
        lastScreen = -1;
        portrait = new InputHandler(null);
        bigFrames = (Image[][])null;
        oldAnimations = null;
        oldTilesets = null;
        iconImages = null;
        idMap = (byte[][])null;
        colorRows = (int[][])null;
        frameIds = null;
        rowIds = null;
        bossFrames = (short[][][])null;
        oldAnimFrames = (byte[][])null;
        autoFire = false;
        sfxLevel = 50;
        musicEnabled = false;
        musicVolume = 50;
        finishedFlag = 0;
        focusState = -1;
        gameOver3 = false;
        currentMessage = null;
        debugStage = 0;
        carryScore = 0;
        bonusFrames = 0;
        joystick = 0;
        inputBuffer = new byte[10];
        gameState = 0;
    }
}
