/*
 * Draws one animated sprite from the shared tables of a SpriteData: a sequence picks a run of
 * frames, a frame picks a range of entries, and each entry is an image module, a primitive shape
 * or a box. frameIndex starts at 0, so until setSequence or selectFrame runs, paint and the entry
 * queries read the first entry range. paint walks the current frame's entries in order, so later
 * entries draw over earlier ones, and adds the offset from setOffsetX and setOffsetY to each.
 * Entries whose flags equal 15 are never drawn; getEntryCount and getEntryTransform report them as
 * boxes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteInstance {

    /**
     * Tables filled by SpriteLoader.load; this class only reads them.
     */
    private SpriteData data;
    private int sequence;
    /**
     * Index into entryRanges, not a position in the sequence: selectFrame stores the first field
     * of the chosen frame record here.
     */
    private int frameIndex;
    /**
     * Scratch for getEntryTransform, overwritten on each match.
     */
    private int[] values = new int[4];
    private int offsetX = 0;
    private int offsetY = 0;

    public final String getName() {
        return this.data.label;
    }

    public SpriteInstance(SpriteData data, int sequence, int mode) {
        this.data = data;

        this.offsetX = 0;
        this.offsetY = 0;
    }

    /**
     * Resets to the sequence's first frame, so no frame number carries over from another sequence.
     */
    public final void setSequence(int sequenceIndex) {
        sequence = sequenceIndex;
        selectFrame(0);
    }

    /**
     * sequences holds an inclusive start and end frame per sequence, so one is added: start 4 and
     * end 7 give 4 frames.
     */
    public final int getSequenceLength(int sequenceIndex) {
        sequenceIndex = sequenceIndex << 1;
        return data.sequences[sequenceIndex + 1] - data.sequences[sequenceIndex] + 1;
    }

    /**
     * The sequence start plus frameIdx gives a frame record, and the first of that record's four
     * shorts gives the entry range; sequence start 10 with frameIdx 3 reads frames[52], the first
     * field of record 13. frameIdx is not checked against getSequenceLength.
     */
    public final void selectFrame(int frameIdx) {
        frameIndex = data.sequences[sequence << 1] + frameIdx;
        frameIndex = data.frames[frameIndex << 2];
    }

    public final int getSequenceCount() {
        return data.sequences.length >>> 1;
    }

    public final int getEntryCount() {
        int count = 0;
        int dy = data.entryRanges[frameIndex << 1];
        int dv = data.entryRanges[(frameIndex << 1) + 1];
        // The range end is the index of the last short, an entry's flags, so flags are read at
        // start+3, start+7 and so on; range 0..7 reads entries[3] and entries[7]. An empty group
        // has its end below its start and counts 0.
        while (dy < dv) {
            dy += 3;
            byte mode = (byte) data.entries[dy++];
            if (mode == 15) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns x offset, y offset, width and height of the entryIdx-th flag-15 entry of the current
     * frame, counting from 0, or null if the frame has fewer such entries.
     */
    public final int[] getEntryTransform(int entryIdx) {
        int entryCount = -1;
        int sequenceOffset = data.entryRanges[frameIndex << 1];
        int maxSequenceOffset = data.entryRanges[(frameIndex << 1) + 1];
        while (sequenceOffset < maxSequenceOffset) {
            int entryOffset = data.entries[sequenceOffset++];
            int offsetX = data.entries[sequenceOffset++];
            int offsetY = data.entries[sequenceOffset++];
            byte mode = (byte) data.entries[sequenceOffset++];
            if (mode == 15 && ++entryCount == entryIdx) {
                // The box index is doubled because boxes stores width and height as a pair.
                entryOffset = entryOffset << 1;

                values[2] = data.boxes[entryOffset];
                values[3] = data.boxes[entryOffset + 1];

                // flip mode, always none
                int _value = 0;
                if (_value == 1) {
                    offsetX = -offsetX - values[2];
                } else if (_value == 2) {
                    offsetY = -offsetY - values[3];
                }

                values[0] = offsetX;
                values[1] = offsetY;

                // A copy is returned so that later calls, which overwrite values, leave earlier
                // results unchanged.
                return new int[]{this.values[0], this.values[1], this.values[2], this.values[3]};
            }
        }
        return null;
    }

    /**
     * Image entries narrow the clip, so the caller's clip is saved here and restored after each
     * entry.
     */
    public final void paint(Graphics graphics) {
        int sequenceOffset = data.entryRanges[frameIndex << 1];
        int maxSequenceOffset = data.entryRanges[(frameIndex << 1) + 1];
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        while (sequenceOffset < maxSequenceOffset) {
            int entryOffset = data.entries[sequenceOffset++];
            int offsetX = data.entries[sequenceOffset++];
            int offsetY = data.entries[sequenceOffset++];
            int mode = data.entries[sequenceOffset++];

            // low bit clear: image module, low bit set: primitive shape
            if ((mode & 0x01) == 0) {
                // Bits 3 to 7 pick the image in sheet and bits 1 and 2 the transform: flags 0x12
                // give image 2, transform 1.
                byte shapeOffset = (byte) ((mode & 0xf8) >> 3);
                byte transform = (byte) ((mode & 0x07) >> 1);

                // Module records are four shorts: x, y, width and height of the region in the
                // source image.
                int sourceOffset = entryOffset << 2;
                int entryOffsetX = data.modules[sourceOffset++];
                int entryOffsetY = data.modules[sourceOffset++];
                int entryWidth = data.modules[sourceOffset++];
                int entryHeight = data.modules[sourceOffset];

                // flip mode, always none
                int _value = 0;
                // Because _value is 0, transform keeps the value of the flags and the _value flip
                // branches below never run.
                if (transform == _value) {
                    transform = 0;
                } else if (transform != 0 && _value != 0) {
                    System.out.println("FLIP H and FLIP V, cannot be used at a same time, use your own implementation");
                    continue;
                } else {
                    transform += _value;
                }

                if (_value == 1) {
                    offsetX = -offsetX - entryWidth;
                } else if (_value == 2) {
                    offsetY = -offsetY - entryHeight;
                }

                // Looping sheets hold one image per module and transform, so the module number is
                // made local to its image by subtracting that image's first module number from
                // imageStarts, and the whole image is drawn unclipped.
                if (this.data.looping == true) {
                    int framesPerSeq = this.data.imageStarts[shapeOffset];
                    int localFrame = entryOffset - framesPerSeq;

                    Image[][] imageSeq = ((Image[][]) (this.data.sheet.get(shapeOffset)));
                    Image img = imageSeq[localFrame][transform];
                    graphics.drawImage(img, (offsetX + this.offsetX), (offsetY + this.offsetY), (Graphics.TOP | Graphics.LEFT));

                } else {
                    // Otherwise each sheet entry holds one whole image per transform, and the
                    // module region is cut out with a clip.
                    Image[] imageSeq = (Image[]) this.data.sheet.get(shapeOffset);

                    // Transform 1 mirrors the region's x within the image width and transform 2
                    // its y within the height: a module at x 16, width 8, in a 64-wide image is
                    // read from x 40.
                    if (transform == 1) {
                        entryOffsetX = imageSeq[0].getWidth() - entryWidth - entryOffsetX;
                    } else if (transform == 2) {
                        entryOffsetY = imageSeq[0].getHeight() - entryHeight - entryOffsetY;
                    }

                    offsetX += this.offsetX;
                    offsetY += this.offsetY;

                    // clipRect intersects with the current clip, and the image is shifted by the
                    // source position so the module region lands at the entry offset.
                    graphics.clipRect(offsetX, offsetY, entryWidth, entryHeight);
                    if (imageSeq != null && imageSeq[transform] != null) {
                        graphics.drawImage(imageSeq[transform], (offsetX - entryOffsetX), (offsetY - entryOffsetY), (Graphics.TOP | Graphics.LEFT));
                    }
                }
            } else {
                // Odd flags pick a primitive; unfilled and filled forms share a case, and values
                // with no case, such as 15, draw nothing.
                switch (mode) {
                    case 1:
                    case 3: {
                        // Arc records are five ints: width, height, start angle, arc angle and
                        // packed RGB colour; flags 3 fill.
                        int numIndices = entryOffset * 5;
                        int arcWidth = data.arcs[numIndices];
                        int arcHeigth = data.arcs[numIndices + 1];
                        int startAngle = data.arcs[numIndices + 2];
                        int arcAngle = data.arcs[numIndices + 3];
                        int color = data.arcs[numIndices + 4];
                        boolean fill = mode == 3;
                        int arcX = offsetX;
                        int arcY = offsetY;

                        if (0 == 1) {
                            arcX = -arcX - arcWidth;
                        } else if (0 == 2) {
                            arcY = -arcY - arcHeigth;
                        }

                        arcX += this.offsetX;
                        arcY += this.offsetY;

                        graphics.setColor(color);

                        if (fill) {
                            graphics.fillArc(arcX, arcY, arcWidth, arcHeigth, startAngle, arcAngle);
                        } else {
                            graphics.drawArc(arcX, arcY, arcWidth, arcHeigth, startAngle, arcAngle);
                        }

                        break;
                    }
                    // Line records are x2, y2 and colour; the end point is in sprite coordinates,
                    // not relative to the start, so both ends get the instance offset.
                    case 5: {
                        entryOffset = entryOffset * 3;
                        int x2 = data.lines[entryOffset];
                        int y2 = data.lines[entryOffset + 1];
                        int lineColor = data.lines[entryOffset + 2];
                        int y1 = offsetY;
                        int x1 = offsetX;

                        if (0 == 1) {
                            x1 = -x1;
                            x2 = -x2;
                        } else if (0 == 2) {
                            y1 = -y1;
                            y2 = -y2;
                        }

                        x1 += this.offsetX;
                        x2 += this.offsetX;
                        y1 += this.offsetY;
                        y2 += this.offsetY;

                        graphics.setColor(lineColor);
                        graphics.drawLine(x1, y1, x2, y2);
                        break;
                    }
                    // Rect records are width, height and colour; flags 9 fill.
                    case 7:
                    case 9: {
                        entryOffset = entryOffset * 3;
                        int w = data.rects[entryOffset];
                        int h = data.rects[entryOffset + 1];
                        int color = data.rects[entryOffset + 2];
                        boolean fill = mode == 9;
                        int x1 = offsetX;
                        int y1 = offsetY;
                        graphics.setColor(color);

                        if (0 == 1) {
                            x1 = -x1 - w;
                        } else if (0 == 2) {
                            y1 = -y1 - h;
                        }

                        x1 += this.offsetX;
                        y1 += this.offsetY;

                        if (fill) {
                            graphics.fillRect(x1, y1, w, h);
                        } else {
                            graphics.drawRect(x1, y1, w, h);
                        }
                        break;
                    }
                    // Round-rect records put arc width and height before the colour; flags 13
                    // fill.
                    case 11:
                    case 13: {
                        entryOffset = entryOffset * 5;
                        int rectWidth = data.roundRects[entryOffset];
                        int rectHeight = data.roundRects[entryOffset + 1];
                        int arcWidth = data.roundRects[entryOffset + 2];
                        int arcHeigth = data.roundRects[entryOffset + 3];
                        int color = data.roundRects[entryOffset + 4];
                        boolean fill = mode == 13;
                        int rectX = offsetX;
                        int rectY = offsetY;

                        if (0 == 1) {
                            rectX = -rectX - rectWidth;
                        } else if (0 == 2) {
                            rectY = -rectY - rectHeight;
                        }

                        rectX += this.offsetX;
                        rectY += this.offsetY;
                        graphics.setColor(color);

                        if (fill) {
                            graphics.fillRoundRect(rectX, rectY, rectWidth, rectHeight, arcWidth, arcHeigth);
                        } else {
                            graphics.drawRoundRect(rectX, rectY, rectWidth, rectHeight, arcWidth, arcHeigth);
                        }
                    }
                }
            }
            // Runs after every entry, so one module's clip never narrows the next entry.
            graphics.setClip(clipX, clipY, clipW, clipH);
        }
    }

    public final void setOffsetX(int x) {
        offsetX = x;
    }

    public final void setOffsetY(int y) {
        offsetY = y;
    }
}
