import app.collections.ObjectList;

/**
 * The flat arrays of one sprite file, filled by SpriteLoader and read by SpriteInstance.
 */
public final class SpriteData {

    String label;
    boolean looping;
    /** One Image[] per image of the file, index 0 the untransformed image. */
    ObjectList sheet = new ObjectList();
    short[] xCoords;
    short[] yCoords;
    short[] tempShorts;
    short[] uCoords;
    short[] vCoords;
    short[] shortA;
    short[] shortB;
    int[] baseIndices;
    int[] topIndices;
    int[] leftIndices;
    int[] rightIndices;

    public SpriteData(boolean looping) {
        this.looping = looping;
    }
}
