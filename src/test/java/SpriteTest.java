import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Sprite files as SpriteLoader reads them, and the animation rules of Sprite. */
public class SpriteTest {

    @Before
    public void device() throws Exception {
        Headless.device();
    }

    private static SpriteInstance load(String file) throws Exception {
        return new SpriteInstance(SpriteLoader.load(file, false, ImageLoader2.getInstance()), 0, 0);
    }

    @Test
    public void theUiFileGivesTheBattleSlotsAndBoxesOfTheHud() throws Exception {
        Sprite hud = new Sprite(load("/ui.anu"));
        hud.setAnimation(22);
        assertArrayEquals(new int[]{16, 40, 48, 56}, hud.offsetRect(0, 120, 160));
        assertArrayEquals(new int[]{176, 40, 48, 56}, hud.offsetRect(6, 120, 160));
        assertArrayEquals(new int[]{60, 4, 120, 16}, hud.offsetRect(28, 120, 160));
        assertEquals(29, hud.sprite.getEntryCount());
        assertNull("no box past the last", hud.sprite.getEntryTransform(29));
        assertEquals(3, hud.sprite.getSequenceLength(31));
    }

    @Test
    public void theBackdropDrawsItsImageSheet() throws Exception {
        SpriteInstance backdrop = load("/backdrop.anu");
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
        backdrop.setSequence(0);
        backdrop.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 10, 10, 1, 1);
        assertEquals(0x305030, rgb[0] & 0xffffff);
    }

    @Test
    public void aMissingFileOrLoaderFails() throws Exception {
        try {
            load("/missing.anu");
            fail();
        } catch (NullPointerException e) {
            // the null stream's close hides the read error
        }
        try {
            SpriteLoader.load("/ui.anu", false, null);
            fail();
        } catch (IllegalArgumentException e) {
        }
    }

    @Test
    public void passesLeftPlayASequenceToItsLastFrameAndStop() throws Exception {
        Sprite fighter = new Sprite(load("/hero.anu"));
        fighter.setAnimation(1);
        fighter.setLoop(1);
        for (int i = 0; i < 5; i++) {
            fighter.nextFrame();
        }
        assertEquals(2, fighter.frameId);
        assertFalse(fighter.dirty);
        fighter.setAnimation(0);
        fighter.nextFrame();
        fighter.nextFrame();
        assertEquals("a new sequence plays on", 0, fighter.frameId);
        assertTrue(fighter.dirty);
    }
}
