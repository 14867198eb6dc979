import app.collections.ObjectList;

/**
 * The flat arrays of one sprite file, filled by SpriteLoader and read by SpriteInstance.
 */
public final class SpriteData {

    String label;
    boolean looping;
    /** One Image[] per image of the file, index 0 the untransformed image. */
    ObjectList sheet = new ObjectList();
    /** First and last frame of each sequence. */
    short[] sequences;
    /** Four slots per frame, the first its entry range. */
    short[] frames;
    /** First and inclusive last entry slot of each range. */
    short[] entryRanges;
    /** Four slots per entry: shape index, x, y and drawing flags. */
    short[] entries;
    /** x, y, width and height of each image module. */
    short[] modules;
    /** Width and height of each reference box. */
    short[] boxes;
    /** The first module index of each image. */
    short[] imageStarts;
    int[] arcs;
    int[] lines;
    int[] rects;
    int[] roundRects;

    /**
     * Only the loop flag is set here; every array but sheet stays null until SpriteLoader fills
     * it.
     */
    public SpriteData(boolean looping) {
        this.looping = looping;
    }
}
