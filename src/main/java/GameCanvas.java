import com.hellomoto.fullscreen.FullCn;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that draws the game, loads and saves settings, high scores and the current game, and
 * starts the sound thread.
 */
public final class GameCanvas extends FullCn implements Runnable {
  public static boolean loaded = false;
  public static int[] fgTiles = new int[] {0, 2, 1, 3, 5, 4, 7, 6};
  public static int selectedIndex = -1;
  public static InputStream dataLoader;
  public static short[][] levelData;
  public static byte[][] imageData;
  public static Image[][] images = (Image[][]) null;
  public static int[] chunkBuffer = null;
  public static int dataOffset;
  public static Graphics canvasGraphics = null;
  public static int fgLayerY = 0;
  public static boolean onLowerPart = true;
  public static int screenRightPx = 0;
  public static int currentLevel = 0;
  public static byte playerLives = 0;
  public static int levelProgress = 0;
  public static int currentScore = 0;
  public static byte playerState = 2;
  public static int scoreDisplay = 0;
  public static byte currentDifficulty = 0;
  public static byte chapterCount = 0;
  public static byte unlockedChapters = 3;
  public static byte initialMaxChapter = unlockedChapters;
  public static byte maxLevel = 0;
  public static int[] savedScores = new int[10];
  public static char[][] topNames = new char[10][3];
  public static int scrollPos = 0;
  public static int menuParam = 0;
  public static int borderColor;
  public static int autoFire;
  public static boolean musicEnabled = false;
  public static int musicVolume = 50;
  public static boolean sfxEnabled = false;
  public static int sfxVolume = 50;
  public static Player[] musicPlayers;
  public static Player[] sfxPlayers;
  public static boolean showLoadScreen = false;
  public static SoundPlayer soundPlayer;
  public static boolean hasSave = true;
  public static int debugMarker = 0;
  private static boolean notReady = true;
  public static byte[] keyFrames = new byte[10];
  public static byte[] keyCounters = new byte[10];
  public static boolean paintLocked = false;
  public static Random rng = null;
  public static int randomValue = 0;
  public static boolean painting = false;

  public final void paint(Graphics g) {
    // Frames requested before setup finishes or while paintLocked is set are skipped entirely.
    if (notReady) {
      return;
    }
    if (paintLocked) {
      return;
    }
    // painting stays true only while this frame is drawn and the key counters are advanced.
    painting = true;
    canvasGraphics = g;
    try {
      drawFrame();
    } catch (Exception ex) {
      System.out.println(new StringBuffer().append("exception ").append(ex).append(" ").append(debugMarker).toString());
    }
    // Collects garbage once free heap falls under 2000 bytes.
    if (Runtime.getRuntime().freeMemory() < 2000L) {
      System.gc();
    }
    // Snapshot the key hold counters, then advance the held ones up to 126.
    for (byte key = 0; key < 10; key++) {
      keyFrames[key] = keyCounters[key];
      // A negative counter is seen in keyFrames for one frame and then cleared. A held key stops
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
    randomValue = rng.nextInt();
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
      buffer[1] = (byte) (musicEnabled ? musicVolume : 0);
      buffer[2] = (byte) (onLowerPart ? 1 : 0);
      buffer[3] = (byte) currentDifficulty;
      buffer[4] = (byte) unlockedChapters;
      for (int i = 0; i < 10; i++) {
        // Each score is stored big-endian in four bytes. Score 2 uses bytes 13-16 and its initials
        // use bytes 51-53.
        buffer[5 + i * 4] = (byte) (savedScores[i] >>> 24);
        buffer[5 + i * 4 + 1] = (byte) (savedScores[i] >>> 16 & 255);
        buffer[5 + i * 4 + 2] = (byte) (savedScores[i] >>> 8 & 255);
        buffer[5 + i * 4 + 3] = (byte) (savedScores[i] & 255);
        buffer[45 + i * 3] = (byte) topNames[i][0];
        buffer[45 + i * 3 + 1] = (byte) topNames[i][1];
        buffer[45 + i * 3 + 2] = (byte) topNames[i][2];
      }
      buffer[75] = (byte) maxLevel;
      // Byte 76 above zero marks a resumable game. When chapterCount is 0 the game bytes stay
      // zero, so loadState starts fresh.
      if (fullSave && chapterCount > 0) {
        buffer[76] = (byte) chapterCount;
        buffer[77] = (byte) initialMaxChapter;
        buffer[78] = (byte) playerState;
        buffer[79] = (byte) (currentScore >>> 24);
        buffer[80] = (byte) (currentScore >>> 16 & 255);
        buffer[81] = (byte) (currentScore >>> 8 & 255);
        buffer[82] = (byte) (currentScore & 255);
        buffer[83] = (byte) playerLives;
        buffer[84] = (byte) (levelProgress >>> 24);
        buffer[85] = (byte) (levelProgress >>> 16 & 255);
        buffer[86] = (byte) (levelProgress >>> 8 & 255);
        buffer[87] = (byte) (levelProgress & 255);
      }
      // loadState overwrites the settings and scores with the stored record. They are read back
      // from buffer, and bytes 76-83 take the previously stored game.
      if (!fullSave) {
        byte savedChapterCount = 0;
        byte savedInitialMax = 0;
        byte savedPlayerState = 0;
        byte savedPlayerLives = 0;
        int savedScore = 0;
        // Game fields are captured first because loadState resets them. They are put back after
        // the reloads.
        if (reloadAfter) {
          savedChapterCount = (byte) chapterCount;
          savedInitialMax = (byte) initialMaxChapter;
          savedPlayerState = (byte) playerState;
          savedScore = currentScore;
          savedPlayerLives = playerLives;
        }
        loadState();
        musicEnabled = buffer[1] != (byte) 0;
        musicVolume = buffer[1];
        sfxEnabled = buffer[0] != (byte) 0;
        sfxVolume = buffer[0];

        onLowerPart = buffer[2] != (byte) 0;
        currentDifficulty = buffer[3];
        unlockedChapters = buffer[4];
        for (int i = 0; i < 10; i++) {
          savedScores[i] = buffer[8 + i * 4] & 255 |
              ((buffer[7 + i * 4] & 255) << 8) |
              ((buffer[6 + i * 4] & 255) << 16) |
              ((buffer[5 + i * 4] & 255) << 24);
          topNames[i][0] = (char) buffer[45 + i * 3];
          topNames[i][1] = (char) buffer[46 + i * 3];
          topNames[i][2] = (char) buffer[47 + i * 3];
        }

        buffer[76] = (byte) chapterCount;
        buffer[77] = (byte) initialMaxChapter;
        buffer[78] = (byte) playerState;
        buffer[79] = (byte) (currentScore >>> 24);
        buffer[80] = (byte) (currentScore >>> 16 & 255);
        buffer[81] = (byte) (currentScore >>> 8 & 255);
        buffer[82] = (byte) (currentScore & 255);
        buffer[83] = (byte) playerLives;
        loadState();
        buffer[84] = (byte) (selectedIndex >>> 24);
        buffer[85] = (byte) (selectedIndex >>> 16 & 255);
        buffer[86] = (byte) (selectedIndex >>> 8 & 255);
        buffer[87] = (byte) (selectedIndex & 255);

        if (reloadAfter) {
          chapterCount = savedChapterCount;
          initialMaxChapter = savedInitialMax;
          playerState = savedPlayerState;
          createIndexTable();
          currentScore = savedScore;
          playerLives = savedPlayerLives;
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
      chapterCount = 0;
      maxLevel = 0;
      // This takes the unlockedChapters in memory before the record is read.
      initialMaxChapter = unlockedChapters;
      playerState = 2;
      createIndexTable();
      currentScore = 0;
      scoreDisplay = 0;
      playerLives = 3;
      Object temp = null;

      RecordStore store;
      // With an empty store, defaults are set and false is returned. The default scores run from
      // 500000 for place 0 down to 50000 for place 9.
      if ((store = RecordStore.openRecordStore("Wotw", true)).getNumRecords() == 0) {
        for (int i = 0; i < 10; i++) {
          savedScores[i] = (10 - i) * 50000;
          topNames[i][0] = 'A';
          topNames[i][1] = 'A';
          topNames[i][2] = 'A';
        }
        maxLevel = 0;
        sfxEnabled = false;
        sfxVolume = 0;
        musicEnabled = false;
        musicVolume = 0;
        onLowerPart = true;
        currentDifficulty = 0;
        unlockedChapters = 3;
        return false;
      }

      // Record IDs in a RecordStore start at 1.
      byte[] buffer = store.getRecord(1);
      store.closeRecordStore();
      musicEnabled = buffer[1] != (byte) 0;
      musicVolume = buffer[1];
      sfxEnabled = buffer[0] != (byte) 0;
      sfxVolume = buffer[0];
      onLowerPart = buffer[2] != (byte) 0;
      currentDifficulty = buffer[3];
      unlockedChapters = buffer[4];
      for (int i = 0; i < 10; i++) {
        savedScores[i] = buffer[8 + i * 4] & 255 |
            ((buffer[7 + i * 4] & 255) << 8) |
            ((buffer[6 + i * 4] & 255) << 16) |
            ((buffer[5 + i * 4] & 255) << 24);
        topNames[i][0] = (char) buffer[45 + i * 3];
        topNames[i][1] = (char) buffer[46 + i * 3];
        topNames[i][2] = (char) buffer[47 + i * 3];
      }
      maxLevel = buffer[75];
      if (buffer[76] > 0) {
        chapterCount = buffer[76];
        initialMaxChapter = buffer[77];
        playerState = buffer[78];
        createIndexTable();
        currentScore = buffer[82] & 255 |
            ((buffer[81] & 255) << 8) |
            ((buffer[80] & 255) << 16) |
            ((buffer[79] & 255) << 24);
        scoreDisplay = currentScore;
        playerLives = buffer[83];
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
      Thread.currentThread().setPriority(10);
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
      if (sfxEnabled && soundId >= 0 && soundId < 0
          && sfxPlayers[soundId] != null) {
        try {
          stopMusic();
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
      if (!musicEnabled || trackId < 0 || trackId >= 15) {
        return;
      }
      stopMusic();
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
        if (queueCount != -1 && hasSave) {
          if (queueCount > -1 || !showLoadScreen) {
            if (queue[0][0] < 1000) {
              playSfx(queue[0][0], queue[0][1], queue[0][2], 1);
            } else {
              playTrack(queue[0][0] - 1000, queue[0][1], queue[0][2]);
            }
            int i = 0;
            queueCount--;
          }
        } else {
          try {
            // Sleeps 1 ms when idle, or while hasSave is false, instead of spinning.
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
    images = (Image[][]) null;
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
    a(imageData[0], 1, 64, 92, 17);
  }
}
