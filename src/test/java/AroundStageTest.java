/*
 * Drives the game in MicroEmulator through Phone, across a stage and what surrounds it: the story
 * card, the pause menu, part and stage clears, time-up with continues and name entry, the ending,
 * and resuming a saved stage. Most tests start from a fresh main menu through Phone.toMainMenu.
 * They move on by pressing keys and waiting for numeric gameState values. They also read or set
 * GameScreen's public static fields by reflection, which forces scores, timers and chapters. The
 * After hook stops any started game so that the next test begins afresh.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class AroundStageTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    /** From the mid-stage clear, through the loading, into the second part and to its clear. */
    private void playSecondPart() throws Exception {
        // SELECT is pressed until state 28, the level loading that Phone.toPlayFromLoading then
        // waits on before play resumes and the part is cleared.
        phone.pressUntil(Phone.SELECT, 28);
        phone.toPlayFromLoading();
        phone.clearPart();
    }

    @Test
    public void storyCardBackAsksToReturnToTheMenu() throws Exception {
        phone = Phone.toMainMenu();
        phone.choose(0);
        phone.waitFor(25, 10);
        phone.frames(12);
        // Row 0, entry 2 of stageTextIds is an index into texts, and the text it picks must read
        // STAGE 1.
        assertEquals("STAGE 1", new String(((byte[][]) phone.get("texts"))[((byte[][]) phone.get("stageTextIds"))[0][2]]));
        // Back leads to 26, Back again returns to 25, and a third Back reaches 26 once more, where
        // UP then SELECT must end at the menu's state 7.
        phone.pressUntil(Phone.SOFT_LEFT, 26);
        phone.pressUntil(Phone.SOFT_LEFT, 25);
        phone.pressUntil(Phone.SOFT_LEFT, 26);
        phone.press(Phone.UP);
        phone.press(Phone.SELECT);
        phone.waitFor(7, 20);
    }

    @Test
    public void pauseMenuResumesRestartsAndReturnsToTheMenu() throws Exception {
        phone = Phone.toMainMenu();
        phone.toPlay();
        // SOFT_RIGHT opens the pause state 30 and SOFT_LEFT resumes play at 29.
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor(30, 3);
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor(29, 3);
        // A pauseApp from the platform alone must also bring play to 30, and after startApp the
        // pause menu still answers keys.
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        phone.waitFor(30, 3);
        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        phone.frames(5);
        // Two DOWNs and SELECT go one screen deeper to 31, then again to 32. Each SOFT_LEFT backs
        // out by one level, to 31 and then 30.
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.waitFor(31, 3);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.waitFor(32, 3);
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor(31, 3);
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor(30, 3);
        // The score is set to 777 so that the reset is visible. The loop presses UP at most five
        // times until menuIndex is 1, whatever entry the cursor was left on, and selecting it must
        // bring the score back to 0 and the bombs to 3.
        phone.set("currentScore", 777);
        for (int i = 0; i < 5 && ((Number) phone.get("menuIndex")).intValue() != 1; i++) {
            phone.press(Phone.UP);
        }
        phone.press(Phone.SELECT);
        phone.frames(5);
        assertEquals(0, phone.get("currentScore"));
        assertEquals(3, ((Number) phone.get("bombCount")).intValue());
        // From a fresh pause, three DOWNs and SELECT reach state 22, where UP and SELECT lead back
        // to the main menu's state 7.
        phone.pressUntil(Phone.SOFT_RIGHT, 30);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.waitFor(22, 3);
        phone.press(Phone.UP);
        phone.press(Phone.SELECT);
        phone.waitFor(7, 20);
    }

    @Test
    public void partClearStageClearResultsThenTheNextStage() throws Exception {
        phone = Phone.toMainMenu();
        phone.toPlay();
        phone.clearPart();
        // At state 40 the chapter has already moved to 1, and stats[1], the first part's clock, is
        // above 0.
        phone.waitFor(40, 3);
        assertEquals(1, ((Number) phone.get("chapter")).intValue());
        int[] stats = (int[]) phone.get("stats");
        assertTrue("the first part's clock is settled", stats[1] > 0);
        playSecondPart();
        // SELECT moves on from 42 to 48. The two 25-frame waits let the results run before each
        // SELECT pages on. The next stage's state 25 must bring chapter 2 with a score no lower
        // than before.
        phone.waitFor(42, 3);
        phone.pressUntil(Phone.SELECT, 48);
        int score = (Integer) phone.get("currentScore");
        phone.frames(25);
        phone.press(Phone.SELECT);
        phone.frames(25);
        phone.pressUntil(Phone.SELECT, 25);
        assertTrue((Integer) phone.get("currentScore") >= score);
        assertEquals(2, ((Number) phone.get("chapter")).intValue());
    }

    @Test
    public void timeUpContinueSpentThenGameOverAndNameEntry() throws Exception {
        phone = Phone.toMainMenu();
        phone.toPlay();
        // With timeLeft at 1 the clock runs out almost at once and reaches 36. SELECT then leads
        // to 38, where a further SELECT spends a continue.
        phone.set("timeLeft", 1);
        phone.waitFor(36, 3);
        phone.pressUntil(Phone.SELECT, 38);
        int continues = ((Number) phone.get("livesLeft")).intValue();
        phone.press(Phone.SELECT);
        phone.waitFor(29, 5);
        // Spending a continue costs one of livesLeft and returns to play at 29.
        assertEquals(continues - 1, ((Number) phone.get("livesLeft")).intValue());
        phone.waitForControl();
        // A score of 600000 beats the default top entry of 500000, so after the second time-up
        // DOWN and SELECT lead to state 51 instead of a continue.
        phone.set("currentScore", 600000);
        phone.set("timeLeft", 1);
        phone.waitFor(36, 3);
        phone.pressUntil(Phone.SELECT, 38);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.waitFor(51, 5);
        // One DOWN turns the first letter to B. Four SELECTs, 12 frames apart, then finish the
        // entry and return to the menu.
        phone.press(Phone.DOWN);
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.SELECT);
            phone.frames(12);
        }
        phone.waitFor(7, 20);
        phone.stop();
        // A restart reads the saved table back, so the new score must rank first with a name
        // starting with B.
        phone = Phone.restart();
        assertEquals(600000, ((int[]) phone.get("highScores"))[0]);
        assertEquals('B', ((char[][]) phone.get("highScoreNames"))[0][0]);
    }

    @Test
    public void theLastStageLeadsToTheEndingAndUnlocksEveryStage() throws Exception {
        phone = Phone.toMainMenu();
        phone.toPlay();
        // Forcing chapter to 25 makes the cleared part the last stage. Up to 60 SELECTs page on to
        // state 46, which must raise maxLevel to 25.
        phone.set("chapter", (byte) 25);
        phone.clearPart();
        phone.frames(5);
        for (int i = 0; i < 60 && phone.state() != 46; i++) {
            phone.press(Phone.SELECT);
        }
        phone.waitFor(46, 5);
        assertEquals(25, ((Number) phone.get("maxLevel")).intValue());
        phone.pressUntil(Phone.SOFT_RIGHT, 7);
    }

    @Test
    public void continueResumesTheSavedStageAfterARestart() throws Exception {
        phone = Phone.toMainMenu();
        phone.toPlay();
        phone.clearPart();
        playSecondPart();
        phone.pressUntil(Phone.SELECT, 48);
        phone.frames(25);
        phone.press(Phone.SELECT);
        phone.frames(25);
        // The bomb and gauge values are changed on the results screen, just before SELECT starts
        // the next stage, so the save must carry these exact numbers.
        phone.set("bombCount", (byte) 1);
        phone.set("gaugeValue", (byte) 5);
        phone.pressUntil(Phone.SELECT, 25);
        int score = (Integer) phone.get("currentScore");
        phone.stop();
        phone = Phone.restart();
        phone.enterMainMenu();
        phone.choose(0);
        // After the restart, Play leads to 16, where DOWN and SELECT take up the saved game. Its
        // chapter, score, bombs, gauge and maxLevel must all match what was saved.
        phone.waitFor(16, 5);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.waitFor(25, 10);
        assertEquals(2, ((Number) phone.get("chapter")).intValue());
        assertEquals(score, phone.get("currentScore"));
        assertEquals(1, ((Number) phone.get("bombCount")).intValue());
        assertEquals(5, ((Number) phone.get("gaugeValue")).intValue());
        assertEquals(2, ((Number) phone.get("maxLevel")).intValue());
    }
}
