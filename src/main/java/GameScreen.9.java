import com.hellomoto.fullscreen.FullCn;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCn implements Runnable {

    public static boolean soundOn = false;
    public static long sleepTime = 0L;
    public static InputStream resourceStream;
    public static short[][] fontMetrics;
    public static byte[][] texts;
    public static AnimationSet[] animationSets = null;
    public static InputHandler cursor = new InputHandler(null);
    public static Image[][] images = (Image[][]) null;
    public static Graphics bufferGraphics = null;
    public static int[] bufferRows = null;
    public static int[] bufferRow = null;
    public static Image[] bandImages = null;
    public static int[][] entityStats = (int[][]) null;
    public static int actorCount;
    public static boolean actionPending = false;
    public static Graphics canvasGraphics = null;
    public static int flashState = 0;
    public static boolean needsInit = true;
    public static int menuIndex = 0;
    public static int stepCounter = 0;
    public static InputHandler hud = new InputHandler(null);
    public static int alphaLevel = 0;
    public static short[] animOffsets = new short[4];
    public static boolean pendingChange = false;
    public static int pendingValue = 0;
    public static byte comboCount = 0;
    public static boolean comboActive = false;
    public static boolean gameOver = false;
    public static byte comboLevel = 0;
    public static byte aimProgress = -1;
    public static int stageTimer = 0;
    public static int stageTicks = 0;
    public static boolean autoPlay = true;
    public static byte delayTimer = 0;
    public static boolean roundActive = false;
    public static byte cycleFlag = 0;
    public static byte bombCount = 0;
    public static int animPhase = 0;
    public static short blinkPhase = 0;
    public static int currentStage = 0;
    public static byte extraCount = 2;
    public static byte specialCount = 0;
    public static int startStage = 0;
    public static byte chainCount = 0;
    public static int targetIndex = -1;
    public static int[] stats = new int[7];
    public static byte chapter = 0;
    public static short[][][] animationData = (short[][][]) null;
    public static int posX;
    public static int posY;
    public static int distance;
    public static short combo = 0;
    public static int comboStreak = 0;
    public static int hitCount = 0;
    public static int cooldown = 0;
    public static Sprite player = null;
    public static Sprite enemySprite = null;
    public static Sprite bulletActor = null;
    public static Sprite aimActor = null;
    public static int waveCount = 0;
    public static Sprite[] activeSprites = null;
    public static byte hitFlag = 0;
    public static int pendingItem = -1;
    public static int pendingAction = -1;
    public static int boundLeft;
    public static int boundTop;
    public static int boundRight;
    public static int boundBottom;
    public static int boundMode;
    public static SoundPlayer soundPlayer;
    public static int visibilityState = -1;
    public static String infoLine = null;
    public static boolean screenVisible = true;
    public static int effectCode = 0;
    public static byte fontId = 0;
    private static boolean loading = true;
    public static byte[] keyStates = new byte[10];
    public static byte gameState = 0;
    public static boolean paused = false;
    public static Random random = null;
    public static long frameStartTime;
    public static long frameIntervalMillis = 83L;
    public static boolean painting = false;

    /**
     * Draws the two-layer scrolling backdrop, the random flashes over it and, when loading is
     * true, the title image with infoLine under it. animOffsets[0] is the frame counter, [1] the
     * extra tile count per row and [2] the tile width.
     */
    public static final void drawScrollBackground(boolean loading)
    {
        canvasGraphics.fillRect(0, 0, 128, 116);

        // The counter restarts after 4095 so it stays inside a short.
        if(animOffsets[0] > 4095)
        {
            animOffsets[0] = 0;
        }
        // The top layer moves 1 px per frame and the lower layer 2 px, each wrapping at the tile
        // width. Example: counter 50, width 40 gives x = 10 and y = 20.
        int x = 1 * animOffsets[0] % animOffsets[2];
        int y = 2 * animOffsets[0] % animOffsets[2];
        // animOffsets[1] + 1 tiles are drawn so a shifted row still covers the width.
        for(int i = 0; i <= animOffsets[1]; i++)
        {
            canvasGraphics.drawImage(images[42][0], -x + i * animOffsets[2], 0, 20);
            canvasGraphics.drawImage(images[43][0], -y + i * animOffsets[2], 62, 20);
        }

        // A flash stays for two frames once started. It starts when randomRange returns above 97.
        if(blinkPhase > 0)
        {
            cursor.setFrame(0);
            cursor.draw(-x + animOffsets[2], 0);
            effectCode = 17000;
            blinkPhase--;
            flashState = 2;
        } else
        if(randomRange(0, 100) > 97)
        {
            blinkPhase = 2;
        }
        if(animPhase > 0)
        {
            cursor.setFrame(1);
            cursor.draw(-y + animOffsets[2], 62);
            effectCode = 18000;
            animPhase--;
            flashState = 2;
        } else
        if(randomRange(0, 100) > 97)
        {
            animPhase = 2;
        }
        // The white fill runs only when flashState is 0, and setting it to -1 keeps it from
        // repeating until it is set again.
        if(flashState == 0)
        {
            canvasGraphics.setColor(0xffffff);
            canvasGraphics.fillRect(0, 0, 128, 116);
            canvasGraphics.setColor(0);
            flashState = -1;
        }
        if(loading)
        {
            // The title is centred at y 43 in state 5 and at y 19 otherwise. Anchor 17 is
            // HCENTER|TOP.
            canvasGraphics.drawImage(images[40][0], 64, (gameState != 5 ? 19 : 43) - images[40][0].getHeight() / 2, 17);
            if(infoLine != null)
            {
                // drawString uses hud.style, so it is set for this line and then restored.
                byte savedStyle = hud.style;
                hud.style = 1;
                drawString(infoLine, fontId, 64, (gameState != 5 ? 19 : 43) + images[40][0].getHeight() / 2 - 3, 17);
                hud.style = savedStyle;
            }
        }
        animOffsets[0]++;
    }

    public static final void drawMessagePanel(int i, boolean flag)
    {
        // true draws at the bottom-left (anchor 36, x 4), false at the bottom-right (anchor 40, x
        // 124).
        if(flag)
        {
            drawText(texts[i], 1, 4, 110, 36);
            drawString("|", 1, 4, 114, 36);
            return;
        }
        drawText(texts[i], 1, 124, 110, 40);
        drawString("|", 1, 124, 114, 40);
    }

    /**
     * Refills bombs and extras and applies a pending speed change. An odd chapter is decremented
     * to even and goes to state 28 without a sprite reset. An even chapter goes to state 29 with
     * every sprite list and actor track reset.
     */
    public static final void restartStage()
    {
        currentStage = startStage;
        bombCount = 3;
        extraCount = 2;
        updateGaugeLevel();
        animPhase = 0;
        if(pendingChange)
        {
            setSpeed(pendingValue);
            pendingValue = 0;
            pendingChange = false;
        }
        if((chapter & 1) == 1)
        {
            clearLevel(false);
            chapter--;
            stepCounter = 1;
            posY = 0;
            posX = 0;
            saveState(true, false);
            gameState = 28;
            return;
        }
        saveState(true, false);
        gameState = 29;
        alphaLevel = 255;
        resetState();
        // Disable every sprite of each live list and put the list in front of its reserve list
        for(int i = 0; i < 7; i++)
        {
            Sprite sprite;
            if((sprite = activeSprites[i]) != null)
            {
                sprite.enabled = false;
                sprite.deactivate();
                while(sprite.next != null) 
                {
                    (sprite = sprite.next).enabled = false;
                    sprite.deactivate();
                }
                // The tail of the live list is linked to the old reserve head, so no sprite is
                // lost from the reserve.
                sprite.next = activeSprites[i + 7];
                if(activeSprites[i + 7] != null)
                {
                    activeSprites[i + 7].prev = sprite;
                }
                activeSprites[i + 7] = activeSprites[i];
                activeSprites[i].prev = null;
                activeSprites[i] = null;
            }
        }

        for(int j = 0; j < actorCount; j++)
        {
            entityStats[j][0] = 0;
            entityStats[j][1] = 0;
            entityStats[j][4] = 140;
            entityStats[j][5] = 0;
            entityStats[j][6] = 0;
            entityStats[j][10] = 0;
            // Actors with a negative entityStats[j][8] start 13 units before the end of their
            // track. [0] holds it times 10 and [6] the same with 8 fractional bits. Example:
            // offset 20 gives [0] = 200 and [6] = 51200.
            if(entityStats[j][8] < 0)
            {
                int offset = animationData[j][animationData[j].length - 1][2] - 13;
                entityStats[j][0] = offset * 10;
                entityStats[j][1] = 0;
                entityStats[j][4] = 140;
                entityStats[j][5] = 0;
                entityStats[j][6] = offset * 10 << 8;
                int segment;
                // Finds the first segment whose [2] is not below the offset, or else the last
                // segment.
                for(segment = 0; offset > animationData[j][segment][2] && segment != animationData[j].length - 1; segment++) { }
                entityStats[j][10] = segment;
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
        if(bulletActor == null)
        {
            bulletActor = new Sprite(0);
        }
        if(aimActor == null)
        {
            aimActor = new Sprite(0);
        }
        autoPlay = true;
        roundActive = true;
        cycleFlag = 0;
        stopPlayers();
        soundPlayer.play(9, 1, 100);
        player.setup(0, -2, 6, 2, true);
        enemySprite.setup(1, -2, 6, -1, true);
        bulletActor.setup(2, 2, 10, -1, true);
        aimActor.setup(3, 3, 6, -1, true);
        cursor.animationSet = animationSets[1];
        cursor.setAnimation(8);
        menuIndex = 0;
        actionPending = false;
    }

    public static final void resetState()
    {
        delayTimer = 0;
        distance = 0;
        targetIndex = -1;
        hitFlag = 0;
        chainCount = 0;
        specialCount = 0;
        blinkPhase = -1;
        cycleFlag = 0;
        roundActive = false;
        comboActive = false;
        comboCount = 0;
        pendingValue = 0;
        pendingChange = false;
        gameOver = false;
        combo = 0;
        comboLevel = 0;
        aimProgress = -1;
        stageTimer = 0;
        stageTicks = 0;
        if((chapter & 1) == 0)
        {
            animPhase = 0;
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
        comboStreak = 0;
        hitCount = 0;
        cooldown = 0;
        // extraCount is never left negative.
        if(extraCount < 0)
        {
            extraCount = 0;
        }
        alphaLevel = 255;
    }

    /**
     * Builds a 128-px-wide ARGB buffer of whole bands, each fontMetrics[1][1] + 12 rows high,
     * covering at least i rows. Example: i = 49, band 20 gives 49/20 + 1 = 3 bands, 60 rows, 7680
     * ints.
     */
    public static final void createScrollBuffer(int i)
    {
        bandImages = new Image[1];
        bufferRows = new int[128 * ((i / (fontMetrics[1][1] + 12) + 1) * (fontMetrics[1][1] + 12))];
        for(int k = 0; k < bufferRows.length; k++)
        {
            bufferRows[k] = 0;
        }

        bandImages[0] = Image.createImage(128, fontMetrics[1][1] + 12);
        bufferGraphics = bandImages[0].getGraphics();
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, bandImages[0].getWidth(), bandImages[0].getHeight());
        // drawString paints on canvasGraphics, so that is pointed at the band image for the call
        // and then restored.
        Graphics graphics = canvasGraphics;
        canvasGraphics = bufferGraphics;
        drawString((new StringBuffer()).append("VERSION ").append(cMIDlet.instance.getAppProperty("MIDlet-Version")).toString(), 1, 64, 0, 17);
        canvasGraphics = graphics;
        bufferRow = new int[bandImages[0].getWidth() * bandImages[0].getHeight()];
        bandImages[0].getRGB(bufferRow, 0, bandImages[0].getWidth(), 0, 0, bandImages[0].getWidth(), bandImages[0].getHeight());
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
        animOffsets[3] = 0;
    }

    // Scrolls the text buffer up two pixels a frame; returns true once all lines have passed
    public static final boolean updateScrollBuffer(boolean flag, int i)
    {
        animOffsets[3] += 2;
        canvasGraphics.setClip(0, 55, 128, 49);
        // After a full band height has scrolled, the buffer is shifted up one band and
        // animOffsets[3] restarts at 0.
        if(animOffsets[3] >= fontMetrics[1][1] + 12)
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

            bufferGraphics.fillRect(0, 0, bandImages[0].getWidth(), bandImages[0].getHeight());
            stepCounter++;
            // Lines 0..78 of texts are fed in one per band. stepCounter 80..89 add ten empty bands
            // so the last lines can scroll off, and 90 ends the scroll.
            if(stepCounter - 1 < 79)
            {
                // a line holding only '\n' stays blank
                if(texts[0 + stepCounter - 1].length != 1 || texts[0 + stepCounter - 1][0] != 10)
                {
                    Graphics graphics = canvasGraphics;
                    canvasGraphics = bufferGraphics;
                    drawText(texts[0 + stepCounter - 1], 1, 64, bandImages[0].getHeight() - animOffsets[3], 17);
                    canvasGraphics = graphics;
                    bandImages[0].getRGB(bufferRow, 0, 128, 0, 0, 128, fontMetrics[1][1] + 12);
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
            if(stepCounter > 89)
            {
                stepCounter = 1;
                bufferGraphics = null;
                bandImages[0] = null;
                bandImages = null;
                bufferRows = null;
                bufferRow = null;
                System.gc();
                // With flag set, the actors and animation sets 2 to 4 are released. Callers must
                // not draw them once true is returned.
                if(flag)
                {
                    releaseSprite(player);
                    player = null;
                    releaseSprite(enemySprite);
                    enemySprite = null;
                    releaseSprite(bulletActor);
                    bulletActor = null;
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
            animOffsets[3] = 0;
        }
        if(flag)
        {
            enemySprite.draw();
            if(player.animator.finished)
            {
                player.animator.setAnimation(12);
            }
            player.draw();
            bulletActor.draw();
        }
        canvasGraphics.setClip(0, 55, 128, 49);
        int bands = bufferRows.length / (128 * (fontMetrics[1][1] + 12));
        for(int k = 0; k < bands; k++)
        {
            int rowY = k * (fontMetrics[1][1] + 12);
            if(k == 0)
            {
                // The top band is drawn starting animOffsets[3] rows into it, which gives the
                // upward motion.
                canvasGraphics.drawRGB(bufferRows, animOffsets[3] * 128, 128, 0, 55, 128, fontMetrics[1][1] + 2, true);
                continue;
            }
            if(k + 1 == bands)
            {
                // The bottom band shows only animOffsets[3] rows, so a new line appears from
                // below.
                canvasGraphics.drawRGB(bufferRows, rowY * 128, 128, 0, 55 + rowY - animOffsets[3], 128, animOffsets[3], true);
                continue;
            }
            canvasGraphics.drawRGB(bufferRows, rowY * 128, 128, 0, 55 + rowY - animOffsets[3], 128, fontMetrics[1][1] + 2, true);
        }

        canvasGraphics.setClip(0, 0, 128, 116);
        return false;
    }

    /**
     * A negative keyStates[6] or [7] moves menuIndex within 0..i-1, wrapping at both ends, and
     * returns 0. Otherwise it returns 1 for a negative [8] or [1], -1 for a negative [9], and 0
     * for none. i must be at least 1.
     */
    public static final int getInputDirection(int i)
    {
        if(keyStates[6] < 0)
        {
            menuIndex = menuIndex != 0 ? menuIndex - 1 : i - 1;
            return 0;
        }
        if(keyStates[7] < 0)
        {
            menuIndex = menuIndex != i - 1 ? menuIndex + 1 : 0;
            return 0;
        }
        if(keyStates[8] >= 0 && keyStates[1] >= 0)
        {
            if(keyStates[9] < 0)
            {
                return -1;
            }
            return 0;
        }
        return 1;
    }

    /**
     * Draw order sets the layering: list 4 at the back, list 5 and aimActor in front, and the HUD
     * last. i shifts the world horizontally and is undone before the HUD.
     */
    public static final void drawGameWorld(int i)
    {
        if(i != 0)
        {
            canvasGraphics.translate(i, 0);
        }
        for(Sprite sprite = activeSprites[4]; sprite != null; sprite = sprite.next)
        {
            sprite.draw();
        }

        for(Sprite sprite = activeSprites[3]; sprite != null; sprite = sprite.next)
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
        if(aimProgress > 0 && aimProgress < 7 && enemySprite.animator.animationId == 22)
        {
            short startX = player.x;
            short startY = player.y;
            int endX;
            int endY;
            if(player.target != null)
            {
                endX = player.target.x;
                endY = player.target.y;
                canvasGraphics.setColor(0x666699);
                canvasGraphics.drawLine(startX, startY - 2, player.target.x, player.target.y);
                canvasGraphics.setColor(0);
                canvasGraphics.drawLine(startX, startY + 2, player.target.x, player.target.y);
                canvasGraphics.drawLine(startX, startY + 1, player.target.x, player.target.y);
                canvasGraphics.setColor(0x555555);
                canvasGraphics.drawLine(startX, startY - 1, player.target.x, player.target.y);
                canvasGraphics.drawLine(startX, startY, player.target.x, player.target.y);
                canvasGraphics.setColor(0);
            } else
            {
                // Without a target, the line grows toward aimActor + 10 in sevenths. Example: a
                // distance of 70 with aimProgress 3 gives dx = 30.
                int dx = (aimActor.x + 10 - startX) * aimProgress / 7;
                int dy = (aimActor.y + 10 - startY) * aimProgress / 7;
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
        bulletActor.draw();
        for(Sprite sprite1 = activeSprites[6]; sprite1 != null; sprite1 = sprite1.next)
        {
            sprite1.draw();
        }

        for(Sprite sprite1 = activeSprites[6]; sprite1 != null; sprite1 = sprite1.next)
        {
            sprite1.drawEffects();
        }

        for(Sprite sprite1 = activeSprites[0]; sprite1 != null; sprite1 = sprite1.next)
        {
            if((sprite1.flags & 0x200000) != 0)
            {
                sprite1.draw();
            }
        }

        for(Sprite sprite1 = activeSprites[1]; sprite1 != null; sprite1 = sprite1.next)
        {
            sprite1.draw();
        }

        for(Sprite sprite1 = activeSprites[2]; sprite1 != null; sprite1 = sprite1.next)
        {
            sprite1.draw();
        }

        for(Sprite sprite1 = activeSprites[5]; sprite1 != null; sprite1 = sprite1.next)
        {
            if(!sprite1.hidden)
            {
                sprite1.draw();
            }
        }

        if(!autoPlay)
        {
            aimActor.draw();
        }
        if(i != 0)
        {
            canvasGraphics.translate(-i, 0);
        }
        paintHud();
    }

    public static final void drawMainMenu()
    {
        // Centres four lines of height fontMetrics + 1 in a 65-px area starting at y 26. Example:
        // height 10 gives 26 + (65 - 44)/2 = 36. The title sits on line 0 and the items on lines 2
        // and 3.
        int i = 26 + (65 - 4 * (fontMetrics[fontId][1] + 1)) / 2;
        drawText(texts[13], fontId, 64, i, 17);
        for(int k = 0; k < 2; k++)
        {
            drawText(texts[14 + k], fontId, 64, i + (2 + k) * (fontMetrics[fontId][1] + 1), 17);
        }

        // Anchor 24 is TOP|RIGHT, so the marker ends at x 48 on the selected item's line.
        drawString("> ", fontId, 48, i + (menuIndex + 2) * (fontMetrics[fontId][1] + 1), 24);
    }

    public static final void vibrate2(int i)
    {
        try
        {
            Display.getDisplay(cMIDlet.instance).vibrate(i);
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
            stepCounter = -1;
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
            stepCounter = -1;
        }
        if(gameState == 30)
        {
            menuIndex = 0;
            stepCounter = -1;
        }
        // States 26 and 49 come back with the second menu entry selected.
        if(gameState == 26 || gameState == 49)
        {
            menuIndex = 1;
            stepCounter = -1;
        }
        alphaLevel = 255;
        System.gc();
        refreshScreen();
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
        loading = false;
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
            catch(Exception exception1) { }
        }
        freeImages();
        cMIDlet.instance.destroyApp(true);
    }
}
