/*
 * Checks how SpriteLoader reads sprite files through the shared ImageLoader2 and how Sprite plays
 * them: HUD boxes and their bounds, painted pixels, a module cut from a flipped sheet, load
 * failures, and frames under a loop count. Most tests load a file and wrap it in a SpriteInstance
 * placed at 0, 0.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

/** Sprite files as SpriteLoader reads them, and the animation rules of Sprite. */
public class SpriteTest {

    /**
     * JUnit runs this before each test, so every test starts after Headless.device has been
     * called.
     */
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
        // Entry 6 has the same size and y as entry 0 but lies 160 to the right (176 against 16).
        assertArrayEquals(new int[]{16, 40, 48, 56}, hud.offsetRect(0, 120, 160));
        assertArrayEquals(new int[]{176, 40, 48, 56}, hud.offsetRect(6, 120, 160));
        assertArrayEquals(new int[]{60, 4, 120, 16}, hud.offsetRect(28, 120, 160));
        assertEquals(29, hud.sprite.getEntryCount());
        // A count of 29 makes 0 to 28 the valid entries, so index 29 gives null here and from
        // offsetRect.
        assertNull("no box past the last", hud.sprite.getEntryTransform(29));
        assertNull(hud.offsetRect(29, 120, 160));
        assertEquals(3, hud.sprite.getSequenceLength(31));
    }

    @Test
    public void theBackdropDrawsItsImageSheet() throws Exception {
        SpriteInstance backdrop = load("/backdrop.anu");
        Image image = Image.createImage(240, 320);
        backdrop.setSequence(0);
        backdrop.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 10, 10, 1, 1);
        // The mask drops the alpha byte so only the red, green and blue are compared.
        assertEquals(0x305030, rgb[0] & 0xffffff);
    }

    @Test
    public void aVerticallyFlippedModuleIsCutFromTheFlippedSheet() throws Exception {
        SpriteData data = new SpriteData(false);
        data.sequences = new short[]{0, 0};
        data.frames = new short[]{0, 0, 0, 0};
        data.entryRanges = new short[]{0, 3};
        // module 0 is the top half of a 4 x 4 sheet, drawn with transform 2 (flags 4)
        data.entries = new short[]{0, 0, 0, 4};
        data.modules = new short[]{0, 0, 4, 2};
        data.imageStarts = new short[]{0};
        Image flipped = Image.createImage(4, 4);
        Graphics g = flipped.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, 4, 2);
        g.setColor(0x0000ff);
        g.fillRect(0, 2, 4, 2);
        // The sheet holds one image per transform slot; with transform 2, slot 2 (the flipped
        // image) is the one drawn from.
        data.sheet.add(new Image[]{Image.createImage(4, 4), null, flipped});
        SpriteInstance module = new SpriteInstance(data, 0, 0);
        Image image = Image.createImage(4, 4);
        module.setSequence(0);
        module.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 1, 1, 1, 1);
        // Pixel (1, 1) lies inside the 4 x 2 module drawn at the origin, and it comes out blue,
        // the colour of the flipped sheet's bottom rows.
        assertEquals("the top half turned over is the sheet's bottom half", 0x0000ff, rgb[0] & 0xffffff);
    }

    @Test
    public void aMissingFileOrLoaderFails() throws Exception {
        try {
            load("/missing.anu");
            fail();
        } catch (NullPointerException e) {
            // the first read of the null stream fails
        }
        try {
            // A null image loader is rejected before any image is read.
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
        // With a loop count of 1, five steps end on frame 2, and dirty is false.
        assertEquals(2, fighter.frameId);
        assertFalse(fighter.dirty);
        fighter.setAnimation(0);
        fighter.nextFrame();
        fighter.nextFrame();
        // After setAnimation(0), two steps leave frame 0 with dirty set again.
        assertEquals("a new sequence plays on", 0, fighter.frameId);
        assertTrue(fighter.dirty);
    }
}
