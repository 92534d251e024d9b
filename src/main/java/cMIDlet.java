/*
 * Creates the screen on the first startApp, makes it current and runs it on a new thread. Any
 * later startApp or pauseApp only forwards to the screen's show or hide notification.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet that the phone starts: it creates the one GameScreen and runs its thread. */
public final class cMIDlet extends MIDlet {

    public static cMIDlet instance;
    private GameScreen screen;
    private boolean destroyed;

    protected final void startApp() {
        if (screen == null) {
            instance = this;
            screen = new GameScreen();
            Display.getDisplay(this).setCurrent(screen);
            new Thread(screen).start();
        } else {
            screen.showNotify();
        }
    }

    protected final void pauseApp() {
        screen.hideNotify();
    }

    public final void destroyApp(boolean unconditional) {
        // A second call returns at once, so the players are stopped and notifyDestroyed runs only
        // once.
        if (destroyed) {
            return;
        }
        destroyed = true;
        GameScreen.gameState = -1;
        GameScreen.stopPlayers();
        notifyDestroyed();
    }
}
