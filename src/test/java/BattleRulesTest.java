/*
 * Runs a battle without a screen: before each test Headless.start sets up the game and
 * Game.startBattle runs the "battle" set-up event, builds the turn order and switches to the
 * battle scene. Each test then edits actors' attribute slots or effects, feeds key presses and
 * frames through Headless, and checks BattleScene's static state, its queue and defenders, or the
 * party's results in Game. Tests share Game's static fields, so expMultiplier is put back to 1 in
 * a finally block once its test ends.
 */
import static org.junit.Assert.*;

import app.collections.ObjectList;
import app.script.runtime.ValueCache;
import app.value.Value;
import org.junit.Before;
import org.junit.Test;

/** The rules a battle rests on: the turn order, targets, costs, effects, buffs and rewards. */
public class BattleRulesTest {

    @Before
    public void start() throws Exception {
        // startBattle reads what Game's set-up fills, such as mapName and the ui sprite, so
        // Headless.start has to run first.
        Headless.start();
        Game.startBattle("battle", 1);
    }

    private static Player2 current() throws Exception {
        // Reads BattleScene's private currentRole; it can be null, as the confused-enemy test
        // allows for.
        return (Player2) Headless.field(BattleScene.class, "currentRole");
    }

    private static String queue() throws Exception {
        // Each actor is written with a trailing space, so callers trim before splitting and can
        // search for names such as "ROLE0".
        ObjectList queue = Headless.list("actionQueue");
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < queue.getCount(); i++) {
            names.append(queue.get(i)).append(' ');
        }
        return names.toString();
    }

    /** Skips the party's turns until the condition holds, at most max frames. */
    private static void skipUntil(java.util.concurrent.Callable<Boolean> done, int max) throws Exception {
        // In the menu state LEFT then FIRE picks a command, so a party member's turn passes; in
        // any other state one frame runs. The loop stops as soon as the condition holds, and max
        // bounds it so the final assert fails instead of hanging.
        for (int i = 0; i < max && !done.call(); i++) {
            if (BattleScene.state == Headless.MENU) {
                Headless.press(Headless.LEFT);
                Headless.press(Headless.FIRE);
            } else {
                Headless.step(1);
            }
        }
        assertTrue(done.call());
    }

    @Test
    public void theTurnOrderKeepsEachSideInOrderAndDropsOnlyFallenEnemies() throws Exception {
        String order = queue();
        assertEquals(4, order.trim().split(" ").length);
        assertTrue(order.indexOf("ROLE0") < order.indexOf("ROLE1"));
        assertTrue(order.indexOf("ENEMY0") < order.indexOf("ENEMY1"));
        // Slot 9 is HP; zeroing it fells an enemy and a role.
        Headless.enemy(0).attributes[9] = 0;
        Headless.role(0).attributes[9] = 0;
        // Only the fallen enemy leaves the sprites and the queue, so three sprites remain while
        // ROLE0 keeps its place.
        skipUntil(() -> BattleScene.enemies.getCount() == 1, 2000);
        assertEquals(3, Headless.list("sprites").getCount());
        assertFalse(queue().contains("ENEMY0"));
        assertTrue("a fallen role waits to be revived", queue().contains("ROLE0"));
    }

    @Test
    public void targetsSkipTheFallenUnlessTheItemRevives() throws Exception {
        // Enemy 1 gets 500 HP so it survives the attack; with enemy 0 fallen, the DOWN and UP
        // presses must still end on enemy 1.
        Headless.enemy(0).attributes[9] = 0;
        Headless.enemy(1).attributes[9] = 500;
        assertTrue(Headless.untilState(Headless.MENU, 600));
        Headless.press(Headless.FIRE);
        Headless.press(Headless.DOWN);
        Headless.press(Headless.UP);
        Headless.press(Headless.FIRE);
        assertSame(Headless.enemy(1), BattleScene.defenders.get(0));
        Headless.finishAction();

        assertTrue(Headless.untilState(Headless.MENU, 600));
        // Role 1 is felled before the presses that pick a reviving item; after the action it
        // stands at 40 HP with animation 0.
        Headless.role(1).attributes[9] = 0;
        Headless.role(1).setFrame(4);
        Headless.press(Headless.DOWN);
        Headless.press(Headless.FIRE);
        Headless.press(Headless.DOWN);
        Headless.press(Headless.DOWN);
        Headless.press(Headless.FIRE);
        Headless.press(Headless.DOWN);
        Headless.press(Headless.FIRE);
        assertSame(Headless.role(1), BattleScene.defenders.get(0));
        Headless.finishAction();
        assertEquals(40, Headless.role(1).attributes[9]);
        assertEquals("back on its feet", 0, Headless.role(1).animId);
    }

    @Test
    public void aSkillNeedsItsMpAndMoreHpThanItsCost() throws Exception {
        for (int i = 0; i < 2; i++) {
            // Slots 39 and 40 set the two skills the presses below pick; the assertion messages
            // give their costs as 8 MP and 5 HP.
            Game.playerStats[i][39] = 1;
            Game.playerStats[i][40] = 9;
        }
        assertTrue(Headless.untilState(Headless.MENU, 600));
        Player2 caster = current();
        // 7 MP is one short of 8, so the choice is refused, the state stays SELECT_SKILL with a
        // message shown, and FIRE closes it; at 8 MP the cast leaves 0.
        caster.attributes[12] = 7;
        Headless.press(Headless.UP);
        Headless.press(Headless.FIRE);
        Headless.press(Headless.FIRE);
        assertEquals("fire ball costs 8 MP", Headless.SELECT_SKILL, BattleScene.state);
        assertTrue((Boolean) Headless.field(BattleScene.class, "showingMessage"));
        Headless.press(Headless.FIRE);
        caster.attributes[12] = 8;
        Headless.press(Headless.FIRE);
        Headless.press(Headless.FIRE);
        assertEquals(0, caster.attributes[12]);
        Headless.finishAction();

        assertTrue(Headless.untilState(Headless.MENU, 600));
        caster = current();
        // 5 HP equals the stun's cost and is refused because HP must exceed it; at 6 HP the cast
        // leaves 1.
        caster.attributes[9] = 5;
        Headless.press(Headless.UP);
        Headless.press(Headless.FIRE);
        Headless.press(Headless.DOWN);
        Headless.press(Headless.FIRE);
        assertEquals("the stun costs 5 HP", Headless.SELECT_SKILL, BattleScene.state);
        Headless.press(Headless.FIRE);
        assertEquals("closing the message puts the cursor on the first row", 0,
                ((Integer) Headless.field(BattleScene.class, "gridCursorIndex")).intValue());
        caster.attributes[9] = 6;
        Headless.press(Headless.DOWN);
        Headless.press(Headless.FIRE);
        Headless.press(Headless.FIRE);
        assertEquals(1, caster.attributes[9]);
    }

    @Test
    public void aStunnedActorLosesItsTurnButTakesPoisonAndRegen() throws Exception {
        ObjectList sprites = Headless.list("sprites");
        for (int i = 0; i < sprites.getCount(); i++) {
            Player2 p = (Player2) sprites.get(i);
            // Effects 1, 0 and 4, which the test name calls stun, poison and regen, last 1, 3 and
            // 3 turns with amounts 0, 7 and 3.
            p.addEffect(1, 1, 0, 0, 48);
            p.addEffect(0, 3, 0, 7, 45);
            p.addEffect(4, 3, 0, 3, 46);
        }
        Headless.step(1);
        assertEquals(Headless.INIT, BattleScene.state);
        Player2 first = current();
        // One turn changes HP by -7 + 3 = -4; the one-turn stun expires, leaving two effects, and
        // poison's turns drop from 3 to 2.
        assertEquals(first.attributes[10] - 4, first.attributes[9]);
        assertEquals(2, first.effectCount);
        assertEquals(2, first.effectIcons.getCount());
        assertEquals(-1, first.findSlotEffect(1));
        assertEquals(2, first.effects[0][0]);
    }

    @Test
    public void aHitWakesASleeperAndOthersSleepOn() throws Exception {
        for (int i = 0; i < 2; i++) {
            // Both enemies sleep (effect 3) for 9 turns; FIRE, FIRE attacks the first, so only
            // enemy 0 wakes.
            Headless.enemy(i).addEffect(3, 9, 0, 0, 47);
            Headless.enemy(i).attributes[18] = 0;
        }
        assertTrue(Headless.untilState(Headless.MENU, 600));
        Headless.press(Headless.FIRE);
        Headless.press(Headless.FIRE);
        Headless.finishAction();
        assertEquals(-1, Headless.enemy(0).findSlotEffect(3));
        assertTrue(Headless.enemy(1).findSlotEffect(3) >= 0);
    }

    @Test
    public void aConfusedEnemyStrikesItsOwnSide() throws Exception {
        // With every roll 0 the confused enemy's choice is fixed; the wait ends on a turn whose
        // actor has slot 6 below 0 and a chosen defender, which must be enemy 0 of its own side.
        Game.random = Headless.zeroes();
        Headless.enemy(0).addEffect(6, 9, 0, 0, 50);
        Headless.enemy(1).addEffect(6, 9, 0, 0, 50);
        skipUntil(() -> current() != null && current().attributes[6] < 0 && BattleScene.defenders.getCount() > 0, 2000);
        assertSame(Headless.enemy(0), BattleScene.defenders.get(0));
    }

    @Test
    public void aWoundedWolfHowlsAndItsLineHoldsTheScriptUntilConfirm() throws Exception {
        Game.random = Headless.zeroes();
        // At 20 HP and zero rolls the wolf howls; state 9 holds for five frames until FIRE removes
        // the dialogue, and only after the action does effect 2 appear.
        Headless.enemy(0).attributes[9] = 20;
        skipUntil(() -> BattleScene.state == 9, 2000);
        assertEquals("嗷呜——！", ((String[]) Game.dialogs.get(0))[1]);
        Headless.step(5);
        assertEquals(9, BattleScene.state);
        assertEquals(-1, Headless.enemy(0).findSlotEffect(2));
        Headless.press(Headless.FIRE);
        assertEquals(0, Game.dialogs.getCount());
        Headless.finishAction();
        assertTrue("the howl raised its attack", Headless.enemy(0).findSlotEffect(2) >= 0);
    }

    @Test
    public void buffsOnTheAttackStack() throws Exception {
        for (int i = 0; i < 2; i++) {
            Headless.role(i).attributes[14] = 20;
            Headless.role(i).attributes[19] = 0;
            // Two buffs on slot 14 add 10 and 5 to the attack of 20; the buff on slot 16 is not
            // counted, so the hit is 20 + 10 + 5 - 6 = 29.
            Headless.role(i).addEffect(2, 3, 14, 10, 51);
            Headless.role(i).addEffect(2, 3, 14, 5, 51);
            Headless.role(i).addEffect(2, 3, 16, 50, 51);
        }
        Headless.enemy(0).attributes[18] = 0;
        assertTrue(Headless.untilState(Headless.MENU, 600));
        int hp = Headless.enemy(0).attributes[9];
        Headless.press(Headless.FIRE);
        Headless.press(Headless.FIRE);
        Headless.finishAction();
        assertEquals("20 + 10 + 5 against a defense of 6", hp - 29, Headless.enemy(0).attributes[9]);
    }

    @Test
    public void everyKillAddsItsGoldExperienceAndLoot() throws Exception {
        // Enemies at 1 HP fall to the first hits; FIRE is pressed until the scene leaves the
        // battle, catching the second reward line on the way.
        Game.expMultiplier = 2;
        for (int i = 0; i < 2; i++) {
            Headless.enemy(i).attributes[9] = 1;
            Headless.enemy(i).attributes[10] = 1;
            Headless.enemy(i).attributes[18] = 0;
        }
        Headless.role(1).attributes[9] = 0;
        String reward = null;
        try {
            for (int i = 0; i < 3000 && Game.scene == Game.SCENE_BATTLE; i++) {
                if (BattleScene.state == Headless.REWARD && Game.messageLines != null) {
                    reward = Game.messageLines[1];
                }
                Headless.press(Headless.FIRE);
            }
        } finally {
            Game.expMultiplier = 1;
        }
        // 220 experience at a multiplier of 2; role 1, fallen, keeps slot 8 at 0 and ends at 1 HP,
        // while materials gain two rows of 1 and 2.
        assertEquals("获得经验 ： 220", reward);
        assertEquals(50, Game.gold);
        assertEquals(2, Game.playerStats[0][7]);
        assertEquals("a fallen role gains nothing and stands again", 0, Game.playerStats[1][8]);
        assertEquals(1, Game.playerStats[1][9]);
        assertEquals(2, Game.itemRowCounts[2]);
        assertEquals(1, Game.itemAmounts[2][0]);
        assertEquals(2, Game.itemAmounts[2][1]);
    }

    @Test
    public void skillEffectsOfModesTwoAndFourStandAtTheCentreOfEnemySlotOne() throws Exception {
        int[] r = ((int[][]) Headless.field(BattleScene.class, "slotRects"))[1];
        // Modes 2 and 4 are pushed on ValueCache in turn, and "getx" must give the x centre of
        // enemy slot 1, r[0] + r[2] / 2.
        for (int mode = 2; mode <= 4; mode += 2) {
            ValueCache.push(Value.forInt(mode));
            assertEquals(r[0] + r[2] / 2, Game.battle.resolve(null, "getx").asInt());
        }
    }
}
