/*
 * Callback giving SpriteLoader the images for one numbered image of a sprite file.
 */
import javax.microedition.lcdui.Image;

public interface ImageLoader {

    public Image[] loadImages(String fileName, int index);
}
