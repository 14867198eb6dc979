/*
 * Checks one actor built from the hero sprite: levelling on experience, clamping of HP and MP, and
 * the timed effect table with its icon list. Only the emulated device is set up, with no game
 * running.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** A battle actor's rules: experience and levels, the HP and MP bounds, the effect table. */
public class Player2Test {

    private Player2 actor;

    @Before
    public void actor() throws Exception {
        Headless.device();
        actor = new Player2(Game.loadSprite("/hero.anu"), 0, 0, 1);
        actor.attributes[7] = 1;
        actor.attributes[38] = 0;
    }

    @Test
    public void aLevelComesOnlyPastTheThresholdAndRefills() {
        // 104 experience equals the level-1 threshold and does not level. 1000 raises exactly one
        // level, drops the surplus to 0 and refills HP and MP. At level 100 more experience
        // changes nothing.
        assertFalse(actor.gainExperience(104));
        assertEquals(1, actor.attributes[7]);
        assertEquals(104, actor.attributes[8]);
        actor.attributes[9] = 5;
        assertTrue(actor.gainExperience(1000));
        assertEquals("one level however large the gain", 2, actor.attributes[7]);
        assertEquals(0, actor.attributes[8]);
        assertEquals(actor.attributes[10], actor.attributes[9]);
        assertEquals(actor.attributes[13], actor.attributes[12]);
        actor.attributes[7] = 100;
        actor.gainExperience(Player2.levelThreshold(100) + 1);
        assertEquals(100, actor.attributes[7]);
    }

    @Test
    public void hpAndMpStayBetweenZeroAndTheirMaximum() {
        // This actor's maximum HP is 100 and its maximum MP is 50, so 50 minus 51 stops at 0.
        actor.applyHpDelta(1000);
        assertEquals(100, actor.attributes[9]);
        actor.applyHpDelta(-1000);
        assertEquals(0, actor.attributes[9]);
        actor.applyMpDelta(1000);
        assertEquals(50, actor.attributes[12]);
        actor.applyMpDelta(-51);
        assertEquals(0, actor.attributes[12]);
    }

    @Test
    public void effectsExpireWithTheirIconsAndANegativeTimeNever() {
        // The first argument is the slot, the second the updates left and the last the icon's
        // animId. A time of 1 lapses on the first update, 2 on the second and -1 never; icons
        // leave with their effects and the rest keep their order.
        actor.addEffect(0, 1, 0, 5, 45);
        actor.addEffect(2, -1, 14, 10, 51);
        actor.addEffect(4, 2, 0, 3, 46);
        actor.updateEffects();
        assertEquals(2, actor.effectCount);
        assertEquals(2, actor.effectIcons.getCount());
        assertEquals(-1, actor.findSlotEffect(0));
        assertEquals(0, actor.findSlotEffect(2));
        assertEquals(51, ((Sprite) actor.effectIcons.get(0)).animId);
        assertEquals(46, ((Sprite) actor.effectIcons.get(1)).animId);
        actor.updateEffects();
        assertEquals(1, actor.effectCount);
        assertEquals(51, ((Sprite) actor.effectIcons.get(0)).animId);
        for (int i = 0; i < 12; i++) {
            // Twelve more adds on top of the one left stop at ten entries, and the icon list stops
            // with them.
            actor.addEffect(1, 3, 0, 0, 48);
        }
        assertEquals("the table holds ten", 10, actor.effectCount);
        assertEquals(10, actor.effectIcons.getCount());
    }
}
