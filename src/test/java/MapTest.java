/*
 * Starts the game fresh before each test and plays the town map frame by frame. It checks the
 * painted screen, movement against walls and people, a villager's roaming bounds, the guard's path
 * into the battle, talking, the music and the pause menu. Positions are read back with getX and
 * getY after held keys, and actors are moved with Headless.place.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The map: the start, walking, the people who roam, walk a path and talk, and the menu. */
public class MapTest {

    private Player2 player;

    @Before
    public void start() throws Exception {
        Headless.start();
        player = Headless.actor(0);
    }

    /**
     * Copies one pixel of the game's screen image and drops the alpha byte, so colours compare as
     * 0xRRGGBB.
     */
    private static int pixel(int x, int y) {
        int[] rgb = new int[1];
        Game.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void theFirstFramePaintsTheTownWithThePlayerOnIt() {
        // One frame is enough to paint the map before its pixels are sampled.
        Headless.step(1);
        assertEquals(Game.SCENE_MAP, Game.scene);
        assertTrue(player.isPlayer);
        assertEquals(0x808080, pixel(2, 2));
        assertEquals(0x40a040, pixel(40, 40));
        // the player's blue coat, under its head at (88, 88)
        assertEquals(0x3060e0, pixel(88, 85));
    }

    @Test
    public void aStepMovesThePlayerAndAWallOrAPersonStopsIt() {
        Headless.hold(Headless.RIGHT, 3);
        assertEquals(100, player.getX());
        assertEquals(88, player.getY());

        Headless.step(2);
        Headless.place(player, 24, 200);
        // From x 24 a step left would already push the box into the wall, so the player does not
        // move at all instead of sliding up to it.
        Headless.hold(Headless.LEFT, 4);
        assertEquals("the wall at x 0-15 stops the box at 18", 24, player.getX());

        Headless.step(2);
        Player2 villager = Headless.actor(1);
        villager.roam = new int[4];
        Headless.place(villager, 72, 264);
        Headless.place(player, 40, 264);
        // With the villager placed at 72, the move is capped at 72 - 12 = 60 even though six
        // frames are held.
        Headless.hold(Headless.RIGHT, 6);
        assertEquals("stops short of the person 12 pixels on", 60, player.getX());
    }

    @Test
    public void aPersonRoamsInsideTheRectangle() {
        Player2 villager = Headless.actor(1);
        int moves = 0;
        // Over 400 frames every position must stay inside x 176..255 and y 48..111, and at least
        // one frame must move the villager.
        for (int i = 0; i < 400; i++) {
            int x = villager.getX();
            int y = villager.getY();
            Headless.step(1);
            if (x != villager.getX() || y != villager.getY()) {
                moves++;
            }
            assertTrue(villager.getX() >= 176 && villager.getX() < 256);
            assertTrue(villager.getY() >= 48 && villager.getY() < 112);
        }
        assertTrue(moves > 0);
    }

    @Test
    public void theGuardWalksItsPathAndStartsTheBattleAtItsEnd() throws Exception {
        Player2 guard = Headless.actor(3);
        // Steps up to 600 frames until the guard, at the end of its path at (120, 104), switches
        // the scene to battle, with the town left pending as the map to return to.
        for (int i = 0; i < 600 && Game.scene == Game.SCENE_MAP; i++) {
            Headless.step(1);
        }
        assertEquals(Game.SCENE_BATTLE, Game.scene);
        assertEquals(120, guard.getX());
        assertEquals(104, guard.getY());
        assertTrue(Game.hasPendingMap);
        assertEquals("town", Game.pendingMap);
        assertEquals(4, Headless.list("sprites").getCount());
    }

    @Test
    public void fireBesideAPersonShowsTheirLineAndFireClosesIt() {
        Player2 villager = Headless.actor(1);
        villager.roam = new int[4];
        // The villager is placed 16 pixels to the player's right, and RIGHT is held before FIRE so
        // that the press is aimed at them.
        Headless.place(villager, player.getX() + 16, player.getY());
        Headless.hold(Headless.RIGHT, 2);
        Headless.step(1);
        int x = player.getX();
        Headless.press(Headless.FIRE);
        assertEquals(1, Game.dialogs.getCount());
        // A dialogue entry is a String array, and its element 1 is the speaker's talkText.
        assertEquals(villager.talkText, ((String[]) Game.dialogs.get(0))[1]);
        // while it is open the player stands still
        Headless.hold(Headless.LEFT, 3);
        assertEquals(x, player.getX());
        Headless.press(Headless.FIRE);
        assertEquals(0, Game.dialogs.getCount());
        Headless.step(1);
        assertEquals("the closing press does not speak again", 0, Game.dialogs.getCount());
    }

    @Test
    public void theTownsTuneStartsWithTheGameAndABattleHasItsOwn() {
        // The town's tune loops from the start, and startBattle swaps it for the battle's file.
        assertEquals("/9.mid", Game.musicPlayer.currentMusic);
        assertTrue(Game.musicPlayer.isLooping);
        Game.startBattle("battle", 1);
        assertEquals("/10.mid", Game.musicPlayer.currentMusic);
    }

    @Test
    public void theMenuContinuesFightsAndQuits() {
        Headless.press(Headless.SOFT_RIGHT);
        assertNotNull(Game.menu.labels);
        assertEquals(0, Game.menu.cursor);
        int x = player.getX();
        Headless.hold(Headless.RIGHT, 3);
        assertEquals("the player stands still while it is open", x, player.getX());
        Headless.press(Headless.FIRE);
        assertNull("continue closes it", Game.menu.labels);

        Headless.press(Headless.SOFT_RIGHT);
        // From continue at cursor 0, DOWN reaches fight. Later, back on the map through
        // changeMode, UP from the top entry reaches quit.
        Headless.press(Headless.DOWN);
        Headless.press(Headless.FIRE);
        assertEquals("fight starts the battle", Game.SCENE_BATTLE, Game.scene);

        Game.changeMode(Game.SCENE_MAP);
        Headless.press(Headless.SOFT_RIGHT);
        Headless.press(Headless.UP);
        Headless.press(Headless.FIRE);
        // destroyed is set by the Headless proxy when the MIDlet calls notifyDestroyed.
        assertTrue("quit ends the MIDlet", Headless.destroyed);
    }
}
