import javax.microedition.lcdui.Image;

/**
 * The game's ImageLoader: image sheet n of the sprite file "/name.anu" is the resource "/name_n.png".
 */
public final class ImageLoader2 implements ImageLoader {

    private static ImageLoader2 instance;

    public static ImageLoader2 getInstance() {
        if (instance == null) {
            instance = new ImageLoader2();
        }
        return instance;
    }

    public Image[] loadImages(String fileName, int index) {
        // "/ui.anu" with index 0 gives "/ui_0.png"; a name without '.' throws
        // StringIndexOutOfBoundsException.
        String base = fileName.substring(0, fileName.lastIndexOf('.'));
        try {
            return new Image[]{Image.createImage(base + "_" + index + ".png")};
        } catch (java.io.IOException e) {
            // A missing image gives null instead of an exception.
            return null;
        }
    }
}
