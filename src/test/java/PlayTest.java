/*
 * Covers play itself: starting an unlocked stage from chapter select, moving the aim cursor,
 * destroying a unit for score and picking up its drop, spending a bomb, clearing a part by its
 * boss, and the clock running out. Most tests reach play through Phone.toPlay and then poll
 * spriteLists. The script's units appear in list 0 and its boss in list 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class PlayTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void chapterSelectStartsTheChosenUnlockedStage() throws Exception {
        phone = Phone.toMainMenu();
        // With maxLevel at 4, Play leads to chapter select at 18 after the options screen is
        // visited and left. UP and SELECT there must start chapter 2 at state 24 or 25.
        phone.set("maxLevel", (byte) 4);
        phone.choose(3);
        phone.waitFor(9, 5);
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor(7, 5);
        phone.frames(20);
        phone.choose(0);
        phone.waitFor(18, 5);
        phone.press(Phone.UP);
        phone.press(Phone.SELECT);
        phone.frames(5);
        assertEquals(2, ((Number) phone.get("chapter")).intValue());
        assertTrue(phone.state() == 24 || phone.state() == 25);
    }

    @Test
    public void aimAttackDestroyAndPickUp() throws Exception {
        phone = Phone.toMainMenu();
        phone.toPlay();
        assertEquals(29, phone.state());
        Object aim = phone.get("aimActor");
        int x = (Integer) Phone.field(aim, "x");
        // Holding RIGHT for 4 frames must raise the cursor's 8.8 x.
        phone.hold(Phone.RIGHT, 4);
        assertTrue((Integer) Phone.field(aim, "x") > x);
        Object[] lists = (Object[]) phone.get("spriteLists");
        for (int i = 0; i < 100 && lists[0] == null; i++) {
            phone.frames(1);
        }
        Object unit = lists[0];
        assertNotNull("the script brings a unit", unit);
        int score = (Integer) phone.get("currentScore");
        phone.aimAt(unit);
        phone.press(Phone.SELECT);
        // The hit must add at least 100 at once and set the unit's 0x2000 flag, under which
        // Sprite.update no longer moves it. Picking up the dropped item must add 50 more within 80
        // frames.
        assertTrue((Integer) phone.get("currentScore") >= score + 100);
        assertTrue(((Integer) Phone.field(unit, "flags") & 0x2000) != 0);
        for (int i = 0; i < 80 && (Integer) phone.get("currentScore") < score + 150; i++) {
            phone.frames(1);
        }
        assertTrue("the dropped item is picked up", (Integer) phone.get("currentScore") >= score + 150);
    }

    @Test
    public void bombClockAndHud() throws Exception {
        phone = Phone.toMainMenu();
        phone.toPlay();
        int time = (Integer) phone.get("timeLeft");
        phone.frames(10);
        assertTrue((Integer) phone.get("timeLeft") < time);
        // Holding '3' spends a bomb, from 3 to 2, and starts a transition.
        phone.hold('3', 3);
        assertEquals(2, ((Number) phone.get("bombCount")).intValue());
        assertEquals(true, phone.get("transitionActive"));
    }

    @Test
    public void destroyingTheBossClearsThePart() throws Exception {
        phone = Phone.toMainMenu();
        phone.toPlay();
        Object[] lists = (Object[]) phone.get("spriteLists");
        for (int i = 0; i < 300 && lists[6] == null; i++) {
            phone.frames(1);
        }
        assertNotNull("the script brings a boss", lists[6]);
        phone.clearPart();
        // Clearing the boss ends at 39 or 40 with the chapter moved to 1.
        assertTrue(phone.state() == 39 || phone.state() == 40);
        assertEquals(1, ((Number) phone.get("chapter")).intValue());
    }

    @Test
    public void theClockRunningOutEndsPlay() throws Exception {
        phone = Phone.toMainMenu();
        phone.toPlay();
        // With 2 left, the clock runs out within 5 frames and reaches 35 or 36.
        phone.set("timeLeft", 2);
        phone.frames(5);
        assertTrue(phone.state() == 35 || phone.state() == 36);
    }
}
