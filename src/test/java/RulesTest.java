/*
 * Unit tests that drive the static play rules on GameScreen directly: box collision, the gauge and
 * its levels, item pickup, battle updates, chain retirement, the end of a part and text height.
 * All of them share GameScreen's static state. The tests that run a battle, a level step or text
 * drawing call stage() first so they start from known lists and seeds. The gauge and item tests
 * skip it and set only the fields they assert on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that play rests on, called on GameScreen directly: box tests, the gauge and the score. */
public class RulesTest {

    /**
     * Builds a sprite with exactly one box; a null hitBox leaves hitCount at 0, so the sprite then
     * has no hit box to test against.
     */
    private static Sprite sprite(int[] box, int[] hitBox) {
        Sprite sprite = new Sprite(1);
        sprite.boxes[0] = box;
        sprite.boxCount = 1;
        sprite.hitBoxes[0] = hitBox;
        sprite.hitCount = hitBox == null ? 0 : 1;
        return sprite;
    }

    /** A stage with empty sprite lists, a player far from everything and a plain animation set 1. */
    private static void stage() {
        Animation animation = new Animation();
        animation.sequences = new short[23][3];
        animation.frameTable = new byte[4];
        animation.partTable = new byte[0];
        GameScreen.animationSets = new Animation[40];
        GameScreen.animationSets[1] = animation;
        // A fixed seed makes any random draws during updateBattle or nextLevel repeat from run to
        // run.
        GameScreen.random = new java.util.Random(1);
        GameScreen.soundPlayer = new GameScreen.SoundPlayer();
        GameScreen.player = new Sprite(0);
        // Fresh arrays drop sprites pushed by earlier tests, since GameScreen keeps them in static
        // fields.
        GameScreen.spriteLists = new Sprite[14];
        GameScreen.positions = new int[6][2];
        GameScreen.slotOffset = new byte[6][2];
        GameScreen.slotKinds = new byte[6];
        GameScreen.delays = new byte[6];
        GameScreen.slotCount = 0;
        GameScreen.transitionActive = false;
        GameScreen.autoPlay = false;
    }

    @Test
    public void boxTestsAreStrictAndHonourTheSolidFlag() {
        // Boxes a and touching sit 10 apart in x with 5 in the third slot each, so their edges
        // only meet; both tests must report no contact for that.
        Sprite a = sprite(new int[] {10, 10, 5, 5, 0}, new int[] {10, 10, 5, 5});
        Sprite touching = sprite(new int[] {20, 10, 5, 5, 0}, new int[] {20, 10, 5, 5});
        Sprite solid = sprite(new int[] {17, 12, 5, 5, 1}, new int[] {17, 12, 5, 5});
        assertFalse(GameScreen.hitsBoxes(a, touching));
        assertFalse(GameScreen.boxesOverlap(a, touching));
        assertTrue(GameScreen.hitsBoxes(a, solid));
        // The expected 3 matches 5 + 5 minus the x distance of 7 between a and solid.
        assertEquals(3, GameScreen.penetration(a, solid));
        // Penetration and overlapsSolid are one-sided: they count only when the second argument is
        // the sprite whose fifth box entry is 1.
        assertEquals(0, GameScreen.penetration(solid, a));
        assertTrue(GameScreen.overlapsSolid(a, solid));
        assertFalse(GameScreen.overlapsSolid(solid, a));
        assertFalse(GameScreen.boxesOverlap(a, sprite(new int[] {10, 10, 5, 5, 0}, null)));
    }

    @Test
    public void gaugeLevelsFollowTheGaugeBothWays() {
        GameScreen.gaugeValue = 2;
        // Syncing the level to the starting value of 2 first, so the level change after
        // increaseGauge comes from the increase alone.
        GameScreen.updateGaugeLevel();
        GameScreen.increaseGauge();
        assertEquals(4, GameScreen.gaugeValue);
        assertEquals(1, GameScreen.gaugeLevel);
        GameScreen.gaugeValue = 24;
        // From 24 the gauge gains only one, reaching 25 rather than 26, and the level jumps to 5.
        GameScreen.increaseGauge();
        assertEquals(25, GameScreen.gaugeValue);
        assertEquals(5, GameScreen.gaugeLevel);
        GameScreen.gaugeValue = 4;
        GameScreen.gaugeLevel = 1;
        GameScreen.decreaseGauge();
        assertEquals(0, GameScreen.gaugeLevel);
        GameScreen.gameState = 29;
        // A negative gauge while gameState is 29 makes decreaseGauge move the state to 35.
        GameScreen.gaugeValue = -6;
        GameScreen.decreaseGauge();
        assertEquals(35, GameScreen.gameState);
    }

    @Test
    public void itemsGiveScoreGaugeOrBombs() {
        // Row 0 carries 50 in its last column, which the score gain of 100 to 150 below follows;
        // row 1 leaves the bomb count unchanged.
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

    @Test
    public void aDeadUnitStrikingAPartnerReleasesThatPartnerOnly() {
        stage();
        Sprite dead = sprite(new int[] {50, 50, 5, 5, 0}, new int[] {50, 50, 5, 5});
        // The dead unit carries 0x2000, the same bit the test then checks is not passed on to the
        // next sprite in list 0.
        dead.flags = 0x200000 | 0x2000;
        Sprite holder = sprite(new int[] {10, 10, 2, 2, 0}, new int[] {10, 10, 2, 2});
        holder.flags = 0x200000 | 0x100;
        // The partner's box overlaps the dead unit's box (x 52 against 50), so the hit reaches the
        // partner and not the holder, which is far away.
        Sprite partner = sprite(new int[] {52, 50, 5, 5, 0}, new int[] {52, 50, 5, 5});
        partner.flags = 0x2;
        partner.anim.data = GameScreen.animationSets[1];
        holder.linked = partner;
        partner.linked = holder;
        Sprite next = sprite(new int[] {90, 10, 2, 2, 0}, new int[] {90, 10, 2, 2});
        next.flags = 0x200000;
        GameScreen.pushSprite(0, next);
        GameScreen.pushSprite(0, holder);
        // Pushed in the order next, holder, dead, all into list 0.
        GameScreen.pushSprite(0, dead);
        GameScreen.updateBattle();
        assertEquals(null, holder.linked);
        assertEquals(null, partner.linked);
        assertEquals(0, next.flags & 0x2000);
    }

    @Test
    public void aBombThatHitABushDamagesItOnce() {
        stage();
        Sprite bush = sprite(new int[] {50, 50, 5, 5, 0}, new int[] {50, 50, 5, 5});
        bush.health = 30;
        Sprite bomb = sprite(new int[] {50, 50, 5, 5, 0}, new int[] {50, 50, 5, 5});
        bomb.health = 10;
        GameScreen.pushSprite(4, bush);
        GameScreen.pushSprite(2, bomb);
        GameScreen.updateBattle();
        // The second update must not repeat the damage: the bush loses the bomb's 10 health once,
        // going from 30 to 20.
        GameScreen.updateBattle();
        assertEquals(20, bush.health);
    }

    @Test
    public void retiringChainMembersCountsDownOnlyTheirOwnChain() {
        stage();
        // Parallel arrays: the ids at index i pair with the counts at index i, and groupCount
        // tells how many entries are in use.
        GameScreen.groupIds = new short[] {5, 6};
        GameScreen.groupCounts = new byte[] {2, 3};
        GameScreen.groupLeaders = new Sprite[2];
        GameScreen.groupCount = 2;
        Sprite first = new Sprite(0);
        first.groupId = 5;
        GameScreen.retireUnit(first, 0x4000, true);
        assertEquals(1, GameScreen.groupCounts[0]);
        Sprite last = new Sprite(0);
        last.groupId = 5;
        // The second retirement takes group 5 to zero, so its entry is removed and group 6 moves
        // down into slot 0 with its count of 3 kept.
        GameScreen.retireUnit(last, 0x4000, true);
        assertEquals(1, GameScreen.groupCount);
        assertEquals(6, GameScreen.groupIds[0]);
        assertEquals(3, GameScreen.groupCounts[0]);
    }

    @Test
    public void theEndOfAnOddPartCountsTheUnitsLeftWithAnEmptyPool() {
        stage();
        Sprite gone = new Sprite(0);
        // With 0x2000 set this sprite is not counted, so only the second one adds to stats[5],
        // which ends at 1.
        gone.flags = 0x2000;
        GameScreen.pushSprite(0, gone);
        GameScreen.pushSprite(0, new Sprite(0));
        GameScreen.chapter = 1;
        GameScreen.stats[5] = 0;
        GameScreen.nextLevel();
        assertEquals(41, GameScreen.gameState);
        assertEquals(2, GameScreen.chapter);
        assertEquals(1, GameScreen.stats[5]);
    }

    @Test
    public void aCodeBeyondTheGlyphMapAfterANewlineIsSpacedLikeOnTheFirstLine() {
        stage();
        // Text draws from animation set 0, so it shares the plain set 1 that stage() built.
        GameScreen.animationSets[0] = GameScreen.animationSets[1];
        short[] glyphs = new short[127];
        java.util.Arrays.fill(glyphs, (short) -1);
        GameScreen.charMaps = new short[][] {glyphs};
        GameScreen.fontMetrics = new short[][] {{1, 7, 4, 0}};
        // Code 200 lies beyond the 127 glyph entries on both lines; the expected height of 14
        // equals two lines of the 7 in the metric row.
        GameScreen.drawText(new byte[] {(byte) 200, 10, (byte) 200}, 0, 100, 0, 8);
        assertEquals(14, GameScreen.lastTextHeight);
    }
}
