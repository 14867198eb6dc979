/*
 * Fights the town's battle through the real game loop, one frame per key press, and checks what
 * each outcome leaves behind: rewards, levels and loot after a win, a refilled party back on the
 * map after a loss, an item's heal, the escape roll and a summon's own turn. Each test resets the
 * statics and then edits the actors BattleScene built, so the outcome is forced rather than
 * rolled.
 */
import static org.junit.Assert.*;

import app.collections.ObjectList;
import org.junit.Before;
import org.junit.Test;

/** The battle, started as the map starts it and fought with the keys. */
public class BattleTest {

    @Before
    public void start() throws Exception {
        // Clears the shared static state and seeds Game.random with 7, so each test sees the same
        // rolls and nothing carries over from the last one.
        Headless.start();
    }

    private void fight() throws Exception {
        // Steps at most 400 frames toward the menu state and does not fail if the battle never
        // gets there.
        Headless.battle();
    }

    @Test
    public void aVictoryPaysGoldExperienceAndLootAndReturnsToTheMenu() throws Exception {
        fight();
        // Enemy 0 keeps 1 HP, so one hit falls it, and its slot 8 holds the 105 experience that
        // the reward line reports.
        Headless.enemy(0).attributes[9] = 1;
        Headless.enemy(0).attributes[18] = 0;
        Headless.enemy(0).attributes[8] = 105;
        // the bat has already fallen: it leaves at its turn and pays nothing
        Headless.enemy(1).attributes[9] = 0;
        String reward = null;
        // Each FIRE confirms whatever is selected and advances one frame. The lines are copied on
        // every frame spent in REWARD, until the scene leaves the battle or 3000 presses pass.
        for (int i = 0; i < 3000 && Game.scene == Game.SCENE_BATTLE; i++) {
            if (BattleScene.state == Headless.REWARD && Game.messageLines != null) {
                reward = Game.messageLines[0] + Game.messageLines[1];
            }
            Headless.press(Headless.FIRE);
        }
        assertEquals("获得金钱 ： 30获得经验 ： 105", reward);
        assertEquals(1, Game.battleResult);
        assertEquals(30, Game.gold);
        // Both members level once, keep no leftover experience and return with full HP.
        for (int i = 0; i < 2; i++) {
            int[] attributes = Game.playerStats[i];
            assertEquals("105 points pass the 104 of level 1", 2, attributes[7]);
            assertEquals(0, attributes[8]);
            assertEquals(attributes[10], attributes[9]);
        }
        assertEquals(1, Game.itemRowCounts[2]);
        assertEquals(0, Game.itemIds[2][0]);
        assertEquals(1, Game.itemAmounts[2][0]);
        assertEquals(Game.SCENE_MAP, Game.scene);
        assertEquals("the closing press chose nothing", 1, Game.menu.cursor);
        assertNotNull(Game.menu.labels);
    }

    @Test
    public void aDefeatReopensTheTownWithThePartyRefilled() throws Exception {
        fight();
        for (int i = 0; i < 2; i++) {
            Headless.role(i).attributes[9] = 1;
            Headless.role(i).attributes[18] = 0;
        }
        for (int i = 0; i < 3000 && Game.scene == Game.SCENE_BATTLE; i++) {
            // In the menu LEFT moves the cursor before FIRE confirms; in every other state FIRE
            // alone moves the battle on.
            if (BattleScene.state == Headless.MENU) {
                Headless.press(Headless.LEFT);
            }
            if (BattleScene.state == Headless.GAME_OVER) {
                assertEquals("战斗失败", Game.messageLines[0]);
            }
            Headless.press(Headless.FIRE);
        }
        assertEquals(-1, Game.battleResult);
        assertEquals(Game.SCENE_MAP, Game.scene);
        for (int i = 0; i < Game.playerCount; i++) {
            assertEquals(Game.playerStats[i][10], Game.playerStats[i][9]);
            assertEquals(Game.playerStats[i][13], Game.playerStats[i][12]);
        }
        assertEquals("the guard is back at its start", 440, Headless.actor(3).getX());
    }

    @Test
    public void anItemHealsItsTargetAndLeavesTheInventory() throws Exception {
        Game.addItem(1, 0, -2);
        fight();
        // Both roles start at 10 HP so the heal is visible: role 0 ends at 60, which is 50 more.
        Headless.role(0).attributes[9] = 10;
        Headless.role(1).attributes[9] = 10;
        // DOWN and FIRE open the item grid, whose first label is checked. Two more FIREs pick the
        // item and its target, and finishAction steps while the state stays INIT.
        Headless.press(Headless.DOWN);
        Headless.press(Headless.FIRE);
        assertEquals("金疮药 X 1", ((String[]) Headless.field(BattleScene.class, "gridMenuLabels"))[0]);
        Headless.press(Headless.FIRE);
        Headless.press(Headless.FIRE);
        Headless.finishAction();
        assertEquals(60, Headless.role(0).attributes[9]);
        assertEquals("the last one is gone from the list", 4, Game.itemRowCounts[1]);
        assertEquals(1, Game.itemIds[1][0]);
    }

    @Test
    public void anEscapeFailsWithoutAChanceAndSucceedsWithOne() throws Exception {
        fight();
        // With a chance of 0, RIGHT and FIRE always end in the notice, and FIRE dismisses it into
        // INIT.
        Game.escapeChance = 0;
        Headless.press(Headless.RIGHT);
        Headless.press(Headless.FIRE);
        assertEquals(Headless.NOTICE, BattleScene.state);
        assertEquals("无法逃跑！", Game.messageLines[0]);
        Headless.press(Headless.FIRE);
        assertEquals(Headless.INIT, BattleScene.state);

        assertTrue(Headless.untilState(Headless.MENU, 600));
        Game.escapeChance = 100;
        Headless.press(Headless.RIGHT);
        Headless.press(Headless.FIRE);
        assertEquals(Game.SCENE_MAP, Game.scene);
        assertEquals(1, Game.menu.cursor);
    }

    @Test
    public void aSummonedFairyActsOnHerOwn() throws Exception {
        // Unlike the other tests, this edits the stored party stats before the battle starts, not
        // the roles after.
        Game.playerStats[0][39] = 7;
        Game.playerStats[1][39] = 7;
        fight();
        Headless.press(Headless.UP);
        Headless.press(Headless.FIRE);
        Headless.press(Headless.FIRE);
        Headless.press(Headless.FIRE);
        ObjectList summons = Headless.list("summons");
        Player2 fairy = null;
        // The fairy is taken from summons once the list has one. Menu turns are answered with LEFT
        // and FIRE and other frames are stepped singly, until she is the current role or 3000
        // rounds pass.
        for (int i = 0; i < 3000 && Headless.field(BattleScene.class, "currentRole") != fairy; i++) {
            if (fairy == null && summons.getCount() > 0) {
                fairy = (Player2) summons.get(0);
            }
            if (BattleScene.state == Headless.MENU) {
                Headless.press(Headless.LEFT);
                Headless.press(Headless.FIRE);
            } else {
                Headless.step(1);
            }
        }
        assertNotNull(fairy);
        assertEquals(4, fairy.attributes[38]);
        assertSame(fairy, Headless.field(BattleScene.class, "currentRole"));
        assertTrue(BattleScene.actionFunction.startsWith("sm_"));
        Object target = BattleScene.defenders.get(0);
        assertTrue(target == Headless.role(0) || target == Headless.role(1));
        assertEquals(Headless.INIT, BattleScene.state);
    }
}
