/*
 * Checks the loading and the sound question, then each main-menu entry by its index: play, high
 * scores, help, options, about and quit. It also checks which choices survive a restart through
 * the RecordStore that Phone keeps on disk. Screens are told apart by their gameState value.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainMenuTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void loadingShowsProgressThenTheSoundAnswerIsSaved() throws Exception {
        phone = Phone.restart();
        // restart returns at the sound question, by which point loadStep must already be 8.
        assertEquals(8, ((Number) phone.get("loadStep")).intValue());
        phone.frames(10);
        // SELECT answers Yes, which enables sound effects, and this survives a restart along with
        // a music volume of 50. DOWN then SELECT on the next start answers No and turns music off.
        phone.press(Phone.SELECT);
        phone.waitFor(5, 5);
        assertEquals(true, phone.get("sfxEnabled"));
        phone.stop();
        phone = Phone.restart();
        assertEquals(true, phone.get("sfxEnabled"));
        assertEquals(50, phone.get("musicVolume"));
        phone.frames(10);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.waitFor(5, 5);
        assertEquals(false, phone.get("musicOn"));
        // Here '#' must leave state 5 for the menu, as '0' does in Phone.enterMainMenu.
        phone.press('#');
        phone.waitFor(7, 5);
    }

    @Test
    public void playStartsANewGameAtChapterZero() throws Exception {
        phone = Phone.toMainMenu();
        phone.choose(0);
        phone.waitFor(25, 10);
        assertEquals(0, ((Number) phone.get("chapter")).intValue());
        assertEquals(3, ((Number) phone.get("bombCount")).intValue());
    }

    @Test
    public void highScoresShowTheDefaultTable() throws Exception {
        phone = Phone.toMainMenu();
        phone.choose(1);
        phone.waitFor(14, 5);
        int[] scores = (int[]) phone.get("highScores");
        // The default table runs from 500000 at the top down to 50000 at the tenth place, whose
        // name is AAA.
        assertEquals(500000, scores[0]);
        assertEquals(50000, scores[9]);
        assertEquals("AAA", new String(((char[][]) phone.get("highScoreNames"))[9]));
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor(7, 5);
    }

    @Test
    public void helpPagesTurnBothWaysAndBackLeaves() throws Exception {
        phone = Phone.toMainMenu();
        phone.choose(2);
        phone.waitFor(10, 5);
        short[] offsets = (short[]) phone.get("offsets");
        // offsets[3] holds the help page index, which must be 0 on entry, 2 after RIGHT, and 4
        // after two LEFTs.
        assertEquals(0, offsets[3]);
        phone.press(Phone.RIGHT);
        assertEquals(2, offsets[3]);
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        assertEquals(4, offsets[3]);
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor(7, 5);
    }

    @Test
    public void optionsAreSavedOnBackAndReadAtTheNextStart() throws Exception {
        phone = Phone.toMainMenu();
        phone.choose(3);
        phone.waitFor(9, 5);
        // RIGHT on the first option sets currentDifficulty to 1, and DOWN then RIGHT sets maxLives
        // to 5. SOFT_LEFT saves both, as the restart then checks.
        phone.press(Phone.RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        assertEquals(1, ((Number) phone.get("currentDifficulty")).intValue());
        assertEquals(5, ((Number) phone.get("maxLives")).intValue());
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor(7, 5);
        phone.stop();
        phone = Phone.restart();
        assertEquals(1, ((Number) phone.get("currentDifficulty")).intValue());
        assertEquals(5, ((Number) phone.get("maxLives")).intValue());
    }

    @Test
    public void aboutScrollsAndBackReturnsToTheMenu() throws Exception {
        phone = Phone.toMainMenu();
        phone.choose(4);
        phone.waitFor(12, 5);
        // texts must hold the credits at entry 0 while the about screen shows, and PLAY at entry 1
        // once the menu is back.
        assertEquals("CREDITS LINE 1", new String(((byte[][]) phone.get("texts"))[0]));
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor(7, 5);
        assertEquals("PLAY", new String(((byte[][]) phone.get("texts"))[1]));
    }

    @Test
    public void quitNoReturnsAndYesEndsTheProgram() throws Exception {
        phone = Phone.toMainMenu();
        phone.choose(5);
        phone.waitFor(53, 5);
        // SELECT on the quit question at 53 returns to the menu. UP then SELECT quits, which must
        // set gameState to -1 and end the MIDlet.
        phone.press(Phone.SELECT);
        phone.waitFor(7, 5);
        phone.choose(5);
        phone.waitFor(53, 5);
        phone.press(Phone.UP);
        phone.press(Phone.SELECT);
        phone.frames(10);
        assertEquals(-1, phone.state());
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
        // phone is cleared so the After hook does not try to stop a MIDlet that has already ended.
        phone = null;
    }
}
