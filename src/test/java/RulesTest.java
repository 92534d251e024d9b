import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that play rests on, called on GameScreen directly: box tests, the gauge and the score. */
public class RulesTest {

    private static Sprite sprite(int[] box, int[] hitBox) {
        Sprite sprite = new Sprite(1);
        sprite.boxes[0] = box;
        sprite.boxCount = 1;
        sprite.hitBoxes[0] = hitBox;
        sprite.hitCount = hitBox == null ? 0 : 1;
        return sprite;
    }

    @Test
    public void boxTestsAreStrictAndHonourTheSolidFlag() {
        Sprite a = sprite(new int[] {10, 10, 5, 5, 0}, new int[] {10, 10, 5, 5});
        Sprite touching = sprite(new int[] {20, 10, 5, 5, 0}, new int[] {20, 10, 5, 5});
        Sprite solid = sprite(new int[] {17, 12, 5, 5, 1}, new int[] {17, 12, 5, 5});
        assertFalse(GameScreen.hitsBoxes(a, touching));
        assertFalse(GameScreen.boxesOverlap(a, touching));
        assertTrue(GameScreen.hitsBoxes(a, solid));
        assertEquals(3, GameScreen.penetration(a, solid));
        assertEquals(0, GameScreen.penetration(solid, a));
        assertTrue(GameScreen.overlapsSolid(a, solid));
        assertFalse(GameScreen.overlapsSolid(solid, a));
        assertFalse(GameScreen.boxesOverlap(a, sprite(new int[] {10, 10, 5, 5, 0}, null)));
    }

    @Test
    public void gaugeLevelsFollowTheGaugeBothWays() {
        GameScreen.playerState = 2;
        GameScreen.updateGaugeLevel();
        GameScreen.increaseGauge();
        assertEquals(4, GameScreen.playerState);
        assertEquals(1, GameScreen.gaugeLevel);
        GameScreen.playerState = 24;
        GameScreen.increaseGauge();
        assertEquals(25, GameScreen.playerState);
        assertEquals(5, GameScreen.gaugeLevel);
        GameScreen.playerState = 4;
        GameScreen.gaugeLevel = 1;
        GameScreen.decreaseGauge();
        assertEquals(0, GameScreen.gaugeLevel);
        GameScreen.gameState = 29;
        GameScreen.playerState = -6;
        GameScreen.decreaseGauge();
        assertEquals(35, GameScreen.gameState);
    }

    @Test
    public void itemsGiveScoreGaugeOrBombs() {
        GameScreen.typeData = new short[][] {{0, 0, 0, 0, 0, 0, 3, 50}, {0, 0, 0, 0, 0, 0, 2, 0}};
        Sprite item = new Sprite(0);
        GameScreen.currentScore = 100;
        GameScreen.collectItem(item);
        assertEquals(150, GameScreen.currentScore);
        assertFalse(item.active);
        GameScreen.bombCount = 3;
        item.type = 1;
        GameScreen.soundPlayer = new GameScreen.SoundPlayer();
        GameScreen.collectItem(item);
        assertEquals(3, GameScreen.bombCount);
    }
}
