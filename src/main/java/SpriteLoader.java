/*
 * Reads a binary sprite resource into a SpriteData in one fixed pass: sequence table, frame
 * records, entry groups, modules grouped by image, then arc, line, rect, round-rect and box
 * tables, each preceded by its count. For each image group it asks the given ImageLoader for that
 * image's variants and appends them to the sheet, so sheet order equals image index. Arrays are
 * attached to the result only after the whole stream has been read, and any read error propagates
 * to the caller.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class SpriteLoader {

    String name = null;
    int index = 0;

    public SpriteLoader(String sName, int sIndex) {
        name = sName;
        index = sIndex;
    }

    public SpriteLoader() {
    }

    /**
     * Throws on a null loader before opening anything; fileName names both the resource and, with
     * each image index, what imageLoader loads.
     */
    public static SpriteData load(String fileName, boolean looping, ImageLoader imageLoader) throws Exception {
        if (imageLoader == null) {
            throw new IllegalArgumentException("Image Loader cannot be null");
        }

        SpriteData res = new SpriteData(false);
        res.label = fileName;
        DataInputStream rd = null;
        InputStream in = null;
        short[] sequences = null;
        short[] entries = null;
        int[] rects = null;
        short[] entryRanges = null;
        short[] imageStarts = null;
        short[] boxes = null;
        int[] arcs = null;
        int[] lines = null;
        int[] roundRects = null;
        short[] frames = null;
        short[] modules = null;

        try {
            // A missing resource gives a null stream, so the first read fails and there is nothing
            // to close.
            in = new String().getClass().getResourceAsStream(fileName);
            rd = new DataInputStream(in);

            //SpriteData attributes
            //header values that are skipped
            rd.readShort();
            rd.readUTF();
            // The sequence count is a signed byte; each sequence is an inclusive start and end
            // frame index.
            int numberOfSequences = rd.readByte();
            sequences = new short[numberOfSequences << 1];
            for (int v = 0; v < numberOfSequences; v++) {
                sequences[(v << 1)] = rd.readShort();
                sequences[(v << 1) + 1] = rd.readShort();
            }

            // Of the four fields kept per frame, the first is the entryRanges index that
            // SpriteInstance.selectFrame reads.
            int numberOfFrames = rd.readShort();
            frames = new short[numberOfFrames << 2];
            for (int v = 0; v < numberOfFrames; v++) {
                frames[(v << 2)] = (short) rd.readShort();
                frames[(v << 2) + 1] = (short) rd.readByte();
                frames[(v << 2) + 2] = (short) rd.readShort();
                frames[(v << 2) + 3] = (short) rd.readShort();
            }

            // The first count is the total number of shorts in entries, four per entry across all
            // groups; the second is the number of groups.
            int tempIntA = rd.readShort();
            entries = new short[tempIntA];
            int tempIntB = rd.readShort();
            entryRanges = new short[tempIntB << 1];
            tempIntA = 0;
            for (int v = 0; v < tempIntB; v++) {
                // Each group stores the index of its first and of its last short: a first group of
                // two entries gets 0..7, and an empty group gets an end one below its start.
                entryRanges[(v << 1)] = (short) tempIntA;
                int tempIntC = (int) rd.readShort();
                for (int w = 0; w < tempIntC; w++) {
                    entries[tempIntA++] = (short) rd.readShort(); //shape index
                    entries[tempIntA++] = (short) rd.readShort(); //x offset
                    entries[tempIntA++] = (short) rd.readShort(); //y offset
                    entries[tempIntA++] = (short) rd.readByte(); //drawing flags
                }
                entryRanges[(v << 1) + 1] = (short) (tempIntA - 1);
            }

            // The total module count sizes modules at four shorts each; the byte gives the number
            // of images.
            tempIntA = rd.readShort();
            tempIntB = rd.readByte();
            modules = new short[tempIntA << 2];
            imageStarts = new short[(tempIntB)];
            tempIntA = 0;
            tempIntB = 0;
            for (int v = 0; v < imageStarts.length; v++) {
                // Running module count, the global number of this image's first module, which
                // paint subtracts for looping sheets.
                imageStarts[v] = (short) tempIntB;
                int tempIntC = (int) rd.readShort();
                for (int w = 0; w < tempIntC; w++) {
                    modules[tempIntA++] = (short) rd.readShort();
                    modules[tempIntA++] = (short) rd.readShort();
                    modules[tempIntA++] = (short) rd.readShort();
                    modules[tempIntA++] = (short) rd.readShort();
                }
                tempIntB += tempIntC;

                // Called once per image, in index order, after that image's modules are read.
                Image[] img = imageLoader.loadImages(fileName, v);
                res.sheet.add(img);
            }

            // Colour fields are full ints; the other fields are shorts widened into the int
            // tables.
            arcs = new int[rd.readShort() * 5];
            for (int v = 0; v < arcs.length / 5; v++) {
                //shortA, shortB, shortC, shortD, int
                arcs[v * 5] = (short) rd.readShort();
                arcs[(v * 5) + 1] = (short) rd.readShort();
                arcs[(v * 5) + 2] = (short) rd.readShort();
                arcs[(v * 5) + 3] = (short) rd.readShort();
                arcs[(v * 5) + 4] = (int) rd.readInt();
            }

            lines = new int[rd.readShort() * 3];
            for (int v = 0; v < lines.length / 3; v++) {
                //shortA, shortB, int
                lines[v * 3] = (short) rd.readShort();
                lines[(v * 3) + 1] = (short) rd.readShort();
                lines[(v * 3) + 2] = (int) rd.readInt();
            }

            rects = new int[rd.readShort() * 3];
            for (int v = 0; v < rects.length / 3; v++) {
                //shortA, shortB, int
                rects[v * 3] = (short) rd.readShort();
                rects[(v * 3) + 1] = (short) rd.readShort();
                rects[(v * 3) + 2] = (int) rd.readInt();
            }

            roundRects = new int[rd.readShort() * 5];
            for (int v = 0; v < roundRects.length / 5; v++) {
                //shortA, shortB, shortC, shortD, int
                roundRects[v * 5] = (short) rd.readShort();
                roundRects[(v * 5) + 1] = (short) rd.readShort();
                roundRects[(v * 5) + 2] = (short) rd.readShort();
                roundRects[(v * 5) + 3] = (short) rd.readShort();
                roundRects[(v * 5) + 4] = (int) rd.readInt();
            }

            // Width and height pairs, read by SpriteInstance.getEntryTransform.
            boxes = new short[rd.readShort() << 1];
            for (int v = 0; v < boxes.length / 2; v++) {
                boxes[v * 2] = (short) rd.readShort();
                boxes[(v * 2) + 1] = (short) rd.readShort();
            }

        } catch (Exception e1) {
            throw e1;
        } finally {
            // Closing the DataInputStream also closes the underlying stream.
            if (in != null) {
                rd.close();
            }
        }

        res.sequences = sequences;
        res.frames = frames;
        res.entryRanges = entryRanges;
        res.entries = entries;
        res.modules = modules;
        res.arcs = arcs;
        res.lines = lines;
        res.rects = rects;
        res.roundRects = roundRects;
        res.boxes = boxes;
        res.imageStarts = imageStarts;
        return res;
    }
}
