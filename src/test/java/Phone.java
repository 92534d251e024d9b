import java.lang.reflect.Field;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;

/** Test helper: starts the game in MicroEmulator (headless), presses its keys and reads GameScreen. */
final class Phone {
    /**
     * Soft and direction keys use negative codes; digit and '#' keys are sent as their characters.
     */
    static final int SOFT_LEFT = -21, SOFT_RIGHT = -22, UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20;

    final MIDlet midlet;
    final Class<?> game;

    private Phone(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        // The emulator loads the game from target/classes in its own class loader, so GameScreen
        // is looked up through the MIDlet's.
        this.game = midlet.getClass().getClassLoader().loadClass("GameScreen");
    }

    /** Starts the MIDlet as the phone does, with the RecordStore kept on disk under target/. */
    static Phone start() throws Exception {
        // Puts the emulator's RecordStore files under target/phone-home, which toMainMenu deletes
        // to start afresh.
        System.setProperty("user.home", new java.io.File("target/phone-home").getAbsolutePath());
        // A MIDlet left from an earlier start is not taken for the new one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        org.microemu.app.Headless.main(new String[] {"--quiet", "--rms", "file", "--appclasspath",
                new java.io.File("target/classes").getAbsolutePath(), "cMIDlet"});
        // Up to 100 × 50 ms, 5 seconds.
        for (int i = 0; i < 100; i++) {
            MIDlet now = MIDletBridge.getCurrentMIDlet();
            if (now != null && now != before && now.getClass().getName().equals("cMIDlet")) {
                return new Phone(now);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    Object get(String name) throws Exception {
        // Public static fields of GameScreen only.
        return game.getField(name).get(null);
    }

    void set(String name, Object value) throws Exception {
        // The value must match the field's type: byte fields need a Byte, as Field.set only
        // widens.
        game.getField(name).set(null, value);
    }

    int state() throws Exception {
        return ((Number) get("gameState")).intValue();
    }

    /** Presses and releases a key the way the phone sends it, a few frames apart. */
    void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
        frames(2);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
        frames(3);
    }

    void frames(int n) throws InterruptedException {
        // A frame is taken as 90 ms.
        Thread.sleep(90L * n);
    }

    /** Waits until the game reaches the state, pressing nothing; fails after the timeout. */
    void waitFor(int state, int seconds) throws Exception {
        for (int i = 0; i < seconds * 20; i++) {
            if (state() == state) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("state " + state() + " instead of " + state);
    }

    /** Starts the game and answers the sound question with No and the title with a key. */
    static Phone toMainMenu() throws Exception {
        deleteAll(new java.io.File("target/phone-home"));
        Phone phone = restart();
        phone.enterMainMenu();
        return phone;
    }

    /** Starts the game again, keeping what it saved, and waits for the sound question. */
    static Phone restart() throws Exception {
        Phone phone = start();
        phone.waitFor(3, 30);
        return phone;
    }

    /** From the sound question: answers No, leaves the title and waits for the menu's logo. */
    void enterMainMenu() throws Exception {
        frames(10);
        press(DOWN);
        pressUntil(SELECT, 5);
        // '0' leaves the title for the menu (7).
        pressUntil('0', 7);
        frames(20);
    }

    /** Reads a field of one of the game's objects, such as a Sprite. */
    static Object field(Object object, String name) throws Exception {
        return object.getClass().getField(name).get(object);
    }

    static void setField(Object object, String name, Object value) throws Exception {
        object.getClass().getField(name).set(object, value);
    }

    /** Holds a key down for a number of frames. */
    void hold(int keyCode, int frames) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
        frames(frames);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
        frames(2);
    }

    /** From the main menu, through Play, the story card and the level loading, into play. */
    void toPlay() throws Exception {
        choose(0);
        for (int i = 0; i < 20 && state() != 28; i++) {
            press(SELECT);
        }
        toPlayFromLoading();
    }

    /** From the level loading to play, once the party is in. */
    void toPlayFromLoading() throws Exception {
        waitFor(28, 5);
        // Loading ends at loadStep 7; waits up to 100 frames for it.
        for (int i = 0; i < 100 && ((Number) get("loadStep")).intValue() < 7; i++) {
            frames(1);
        }
        pressUntil('0', 29);
        waitForControl();
    }

    /** Waits until the party has walked in and the player has control. */
    void waitForControl() throws Exception {
        // Gives up after 200 frames without failing.
        for (int i = 0; i < 200 && (Boolean) get("autoPlay"); i++) {
            frames(1);
        }
    }

    /** Puts the aim cursor where the attack it launches lands on the sprite. */
    void aimAt(Object sprite) throws Exception {
        Object aim = get("aimActor");
        // Ten pixels less on each axis, since the first shot lands 10 pixels right of and below
        // the cursor.
        setField(aim, "x", (Integer) field(sprite, "x") - (10 << 8));
        setField(aim, "y", (Integer) field(sprite, "y") - (10 << 8));
    }

    /** Launches attacks at the first boss part until the part is cleared, paging any dialogue on. */
    void clearPart() throws Exception {
        Object[] lists = (Object[]) get("spriteLists");
        // Runs while in play (29) or in states 33 and 34, at most 600 rounds.
        for (int i = 0; i < 600 && (state() == 29 || state() == 33 || state() == 34); i++) {
            // Read every round, as the list head can change.
            Object boss = lists[6];
            // State 34 waits for SELECT to page the dialogue on.
            if (state() == 34) {
                press(SELECT);
            } else if (boss != null) {
                aimAt(boss);
                press(SELECT);
            } else {
                frames(1);
            }
        }
    }

    /** Presses the key again, as a player would, until the game reaches the state. */
    void pressUntil(int keyCode, int state) throws Exception {
        // At most 10 presses, then the state must follow within 2 seconds.
        for (int i = 0; i < 10 && state() != state; i++) {
            press(keyCode);
            frames(3);
        }
        waitFor(state, 2);
    }

    private static void deleteAll(java.io.File file) {
        java.io.File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            // Children first, as a directory is only deleted when empty.
            deleteAll(files[i]);
        }
        file.delete();
    }

    /** Moves the main-menu cursor down to the entry and selects it. */
    void choose(int entry) throws Exception {
        for (int i = 0; i < entry; i++) {
            press(DOWN);
        }
        press(SELECT);
        frames(3);
    }

    /** Ends the game as its Quit entry does, so that the next start begins afresh. */
    void stop() throws Exception {
        set("gameState", (byte) -1);
        // gameState -1 ends the MIDlet; waits up to 5 seconds for it to go, then 500 ms more
        // before another start.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(500);
    }
}
