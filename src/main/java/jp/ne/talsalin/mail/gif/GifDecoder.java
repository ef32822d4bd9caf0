/*
 * Parses a GIF stream into a list of frames. The constructor checks the signature and reads the
 * logical screen descriptor and any global color table. It then dispatches on each block's
 * introducer byte until the trailer or the end of input. Fixed-layout fields are read by the
 * table-driven parseBlocks into the shared values and strings arrays, so disposal, delay and
 * transparency stay in values for every later image until another graphic control extension
 * overwrites them. Each image is LZW-decoded and composited onto a full-canvas pixel array seeded
 * from earlier frames; in header-only mode it is recorded without a bitmap.
 */
package jp.ne.talsalin.mail.gif;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class GifDecoder {

    /**
     * Each row describes one field: the values or strings slot it fills, then its kind (1 bit
     * field, 2 little-endian integer, 3 string, -1 bytes to skip), then a byte count, or for bit
     * fields a shift and a bit width. Here slot 2 gets the global table flag (bit 7), slot 4 its
     * size exponent (bits 0 to 2) and slot 6 the background color index.
     */
    private static final int[][] screenDescriptorFormat = { { 0, 2, 2 }, { 1, 2, 2 }, { 2, 1, 7, 1 }, { 3, 1, 4, 3 }, { 5, 1, 3, 1 }, { 4, 1, 0, 3 },
            { 6, 2, 1 }, { 7, 2, 1 } };
    /**
     * Slots 21 to 24 receive the image's left, top, width and height, slot 25 the local color
     * table flag, slot 26 the interlace flag and slot 28 the local table size exponent.
     */
    private static final int[][] imageDescriptorFormat = { { 21, 2, 2 }, { 22, 2, 2 }, { 23, 2, 2 }, { 24, 2, 2 }, { 25, 1, 7, 1 }, { 26, 1, 6, 1 },
            { 27, 1, 5, 1 }, { 28, 1, 0, 3 } };
    /**
     * The leading skip passes the block-size byte; slot 8 gets the 3-bit disposal method, slot 10
     * the transparency flag, slot 11 the delay in hundredths of a second and slot 12 the
     * transparent color index.
     */
    private static final int[][] graphicControlFormat = { { -1, -1, 1 }, { 8, 1, 2, 3 }, { 9, 1, 1, 1 }, { 10, 1, 0, 1 }, { 11, 2, 2 }, { 12, 2, 1 } };
    /**
     * Empty, so all comment text is consumed by skipSubBlocks.
     */
    private static final int[][] commentFormat = new int[][] {};
    private static final int[][] plainTextFormat = { { -1, -1, 1 }, { 13, 2, 2 }, { 14, 2, 2 }, { 15, 2, 2 }, { 16, 2, 2 }, { 17, 2, 1 }, { 18, 2, 1 },
            { 19, 2, 1 }, { 20, 2, 1 } };
    /**
     * Fills strings[0] with the 8-character application identifier and strings[1] with the
     * 3-character authentication code.
     */
    private static final int[][] applicationFormat = { { -1, -1, 1 }, { 0, 3, 8 }, { 1, 3, 3 } };
    private Bitmap.Config config;
    private boolean headerOnly;
    private int[] globalColorTable;
    /**
     * Shared field store indexed by the slots in the format tables; values persist between blocks,
     * so each image uses whatever graphic control fields were read last.
     */
    private int[] values = new int[29];
    private String[] strings = new String[2];
    /**
     * Holds one data sub-block; 256 bytes covers the largest length a one-byte prefix can give
     * (255).
     */
    byte[] buffer = new byte[256];
    private ArrayList frames;
    /**
     * Starts at 0, so the first nextFrame call returns frame 1, or frame 0 when there is only one
     * frame.
     */
    private int frameIndex = 0;
    private LittleEndianInputStream reader;

    public GifDecoder(InputStream stream, Bitmap.Config config, boolean headerOnly) throws IOException {
        this.config = config;
        this.headerOnly = headerOnly;
        frames = new ArrayList<>();
        reader = new LittleEndianInputStream(stream);
        String signature = reader.readString(3);
        if (!"GIF".equals(signature)) {
            throw new IOException("Wrong signature: \"" + signature + "\"; should be \"GIF\"");
        }
        // skip the version
        reader.skip(3L);
        readBlocks(screenDescriptorFormat);
        if (this.values[2] != 0) {
            // This parses as 1 << (values[4] + 1), so an exponent of 7 gives 256 entries.
            globalColorTable = readColorTable(1 << this.values[4] + 1);
            logColorTable(globalColorTable);
        }
        // Each case but the trailer continues the loop; the trailer's break only leaves the
        // switch, and the break after it ends the loop, so bytes after the trailer are ignored.
        while (reader.available() > 0) {
            int sentinel = reader.readLittleEndian(1);
            switch (sentinel) {
                case 0:
                    log("[Empty segment]");
                    continue;
                case 33:
                    log("[Extension]");
                    readExtension();
                    continue;
                case 44:
                    log("[Image segment]");
                    readImageDescriptor();
                    continue;
                case 59:
                    log("[File ended]");
                    break;
                default:
                    throw new IOException("Unknown segment sentinel: 0x" + Integer.toHexString(sentinel));
            }
            break;
        }
    }

    /**
     * Returns -1 for any index outside the frame list, including every index when no frames exist.
     */
    private int getDelay(int i) {
        return i >= 0 && i < frames.size() ? ((GifFrame) frames.get(i)).delay : -1;
    }

    public static GifDecoder open(InputStream stream) throws IOException {
        return new GifDecoder(stream, Bitmap.Config.ARGB_4444, false);
    }

    // logging is disabled
    private static void log(String message) {
    }

    private void logColorTable(int[] ct) {
        GifDecoder.log("#\tcolor   " + ct.length);
        GifDecoder.log("-------------------");
    }

    /**
     * Composites the current image's color indices onto a canvas the size of the logical screen
     * and appends the result as a new frame. The canvas starts as zeros and is seeded by the
     * previous frame's disposal method before the new pixels are drawn.
     */
    private void renderFrame(int[] buffer, int[] ct, int backgroundColor) throws IOException {
        int[] x = new int[this.values[0] * this.values[1]];
        int count = this.frames.size();
        if (count > 0) {
            GifFrame bitmap = (GifFrame) this.frames.get(count - 1);
            // Disposal 1 keeps the previous frame's full picture, 2 keeps it but clears that
            // frame's rectangle, and 3 restores the frame before it; 0 and any other value leave
            // the canvas blank.
            if (bitmap.disposal > 0) {
                if (1 == bitmap.disposal) {
                    bitmap.bitmap.getPixels(x, 0, this.values[0], 0, 0, this.values[0], this.values[1]);
                }

                if (2 == bitmap.disposal) {
                    bitmap.bitmap.getPixels(x, 0, this.values[0], 0, 0, this.values[0], this.values[1]);
                    int fillColor = 0;
                    // Cleared pixels become 0 when the transparency flag now in values[10] is set,
                    // otherwise the fill color stored with the previous frame.
                    if (this.values[10] == 0) {
                        fillColor = bitmap.fillColor;
                    }

                    for (int i = 0; i < bitmap.height; ++i) {
                        int start = (bitmap.top + i) * this.values[0] + bitmap.left;
                        int end = start + bitmap.width;

                        while (start < end) {
                            x[start++] = fillColor;
                        }
                    }
                }

                if (3 == bitmap.disposal) {
                    GifFrame restored = null;
                    if (count - 2 >= 0) {
                        restored = (GifFrame) this.frames.get(count - 2);
                    }

                    // With only one earlier frame there is nothing to restore, so the canvas stays
                    // blank.
                    if (restored != null) {
                        restored.bitmap.getPixels(x, 0, this.values[0], 0, 0, this.values[0], this.values[1]);
                    }
                }
            }
        }

        // -1 never equals an index read as buffer[si] & 255, so no pixel counts as transparent
        // when the flag is clear.
        int transparentIndex = -1;
        if (this.values[10] == 1) {
            transparentIndex = this.values[12];
        }

        // row counts of the four interlace passes
        int passOneRows = (this.values[24] + 7) / 8;
        int passTwoRows = (this.values[24] + 3) / 8;
        int passThreeRows = (this.values[24] + 1) / 4;
        int passFourRows = this.values[24] / 2;

        // Decoded rows arrive in stream order; interlaced images hold rows 0, 8, 16 first, then 4,
        // 12, then 2, 6, 10, then the odd rows. For height 10 the pass sizes are 2, 1, 2 and 5, so
        // stream row 3 is offset 0 of the third pass and lands on canvas row 2.
        for (int row = 0; row < this.values[24]; ++row) {
            int sourceIndex;
            int rowIndex;
            if (this.values[26] == 1) {
                if (row < passOneRows) {
                    rowIndex = row * 8;
                } else if ((sourceIndex = row - passOneRows) < passTwoRows) {
                    rowIndex = sourceIndex * 8 + 4;
                } else if ((sourceIndex -= passTwoRows) < passThreeRows) {
                    rowIndex = sourceIndex * 4 + 2;
                } else {
                    if ((sourceIndex -= passThreeRows) >= passFourRows) {
                        throw new IOException("Gif: Strange Row");
                    }

                    rowIndex = sourceIndex * 2 + 1;
                }
            } else {
                rowIndex = row;
            }

            // Rows whose canvas position is at or past the logical screen height are skipped.
            if (this.values[22] + rowIndex < this.values[1]) {
                sourceIndex = (rowIndex + this.values[22]) * this.values[0] + this.values[21];
                int end = sourceIndex + this.values[23];
                // The source offset uses the stream row, because the decoded pixel buffer keeps
                // rows in the order they were encoded.
                int si = this.values[23] * row;

                for (int i = sourceIndex; i < end; ++i) {
                    int indexCT = buffer[si++] & 255;
                    int bitmapColor;
                    if (transparentIndex == indexCT) {
                        bitmapColor = 0;
                    } else {
                        bitmapColor = ct[indexCT];
                    }

                    // A color of 0, as given to the transparent index, leaves the canvas pixel as
                    // seeded, so the earlier picture shows through.
                    if (bitmapColor != 0) {
                        x[i] = bitmapColor;
                    }
                }
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(x, this.values[0], this.values[1], this.config);
        GifDecoder.log("*************************************duration=" + this.values[11] * 10);
        // The delay is stored in milliseconds (hundredths times 10); disposal, position and size
        // are kept so the next frame can apply this frame's disposal.
        this.frames.add(new GifFrame(bitmap, this.values[11] * 10, this.values[8], this.values[21], this.values[22], this.values[23], this.values[24],
                backgroundColor));
    }

    private void readBlocks(int[][] tables) throws IOException {
        this.parseBlocks(tables, 0, tables.length);
    }

    /**
     * Reads total entries starting at position, in table order, from the stream. A bit field is
     * masked with 255 >> (8 - width), so width 3 with shift 4 yields (byte >> 4) & 7.
     */
    private void parseBlocks(int[][] tables, int position, int total) throws IOException {
        int lastType = -2;
        int packedByte = 0;

        for (int i = position; i < position + total; ++i) {
            switch (tables[i][1]) {
                case -1:
                    this.reader.skip(tables[i][2]);
                    break;
                case 1:
                    // consecutive bit fields share one packed byte
                    if (1 != lastType) {
                        // lastType starts at -2, so the first bit field in a table always reads a
                        // fresh byte.
                        packedByte = this.reader.read();
                    }

                    this.values[tables[i][0]] = packedByte >> tables[i][2] & 255 >> 8 - tables[i][3];
                    break;
                case 2:
                    this.values[tables[i][0]] = this.reader.readLittleEndian(tables[i][2]);
                    break;
                case 3:
                    this.strings[tables[i][0]] = this.reader.readString(tables[i][2]);
                    break;
                default:
                    throw new IllegalStateException("Unknow type: " + tables[i][1] + " in fi=" + i);
            }

            lastType = tables[i][1];
        }

    }

    /**
     * Consumes the first three bytes of the stream and returns false when they are not GIF.
     */
    public static boolean isGif(InputStream stream) {
        LittleEndianInputStream lr = new LittleEndianInputStream(stream);

        try {
            if (!"GIF".equals(lr.readString(3))) {
                return false;
            }
        } catch (IOException e) {
            log(e.getMessage());
        }

        return true;
    }

    /**
     * Each entry is the three-byte value read from the stream plus 255 in the alpha byte, giving
     * opaque ARGB colors.
     */
    private int[] readColorTable(int numEntries) throws IOException {
        int[] ct = new int[numEntries];

        for (int i = 0; i < numEntries; ++i) {
            ct[i] = (255 << 24) + (this.reader.readInt(3, false));
        }

        return ct;
    }

    /**
     * Returns null when the image has exactly one frame.
     */
    public static GifDecoder decodeSingleFrame(InputStream stream) throws IOException {
        // The whole stream is decoded before the count is checked, and a single-frame decoder has
        // its bitmaps recycled before null is returned.
        GifDecoder decoder = open(stream);
        if (decoder.getFrameCount() == 1) {
            decoder.recycle();
            decoder = null;
        }

        return decoder;
    }

    /**
     * Parses every block and records each frame's geometry, disposal and delay but creates no
     * bitmaps, so getFrames yields null entries.
     */
    public static GifDecoder openHeaderOnly(InputStream stream) throws IOException {
        return new GifDecoder(stream, Bitmap.Config.ARGB_4444, true);
    }

    /**
     * Fixed fields are parsed by the label's format table, then the following data sub-blocks are
     * consumed up to the zero-length terminator; unknown labels throw.
     */
    private void readExtension() throws IOException {
        int extensionValue = reader.readLittleEndian(1);
        switch (extensionValue) {
            case 1:
                readBlocks(plainTextFormat);
                GifDecoder.log("\tEXT_PLAIN_TEXT_FORMAT");
                break;
            case 249:
                readBlocks(graphicControlFormat);
                GifDecoder.log("\tEXT_GRAPHIC_CONTROL_FORMAT");
                break;
            case 254:
                readBlocks(commentFormat);
                GifDecoder.log("\tEXT_COMMENT_FORMAT");
                break;
            case 255:
                readBlocks(applicationFormat);
                GifDecoder.log("\tEXT_APPLICATION_FORMAT");
                break;
            default:
                throw new IllegalStateException("Unknown extension label: 0x" + Integer.toHexString(extensionValue));
        }

        skipSubBlocks();
    }

    /**
     * Loops until readSubBlock returns 0, which it does at a zero-length block.
     */
    private void skipSubBlocks() throws IOException {
        do {
        } while (readSubBlock() != 0);

    }

    /**
     * Reads the length byte, then up to that many bytes into buffer, and returns the count
     * actually read; a length byte of 0 or less yields 0.
     */
    final int readSubBlock() throws IOException {
        int size = reader.read();
        if (size > 0) {
            int read = reader.read(buffer, 0, size);
            return read;
        } else {
            return 0;
        }
    }

    /**
     * Reads an image descriptor and chooses the color table and background. It then either decodes
     * and renders the image or, in header-only mode, skips its data.
     */
    private void readImageDescriptor() throws IOException {
        int[] ct;
        readBlocks(imageDescriptorFormat);

        GifDecoder.log("\tImage Left Pos=" + this.values[21]);
        GifDecoder.log("\tImage Top Pos=" + this.values[22]);
        GifDecoder.log("\tImage Width=" + this.values[23]);
        GifDecoder.log("\tImage Height=" + this.values[24]);
        GifDecoder.log("\tLogical Screen Width=" + this.values[0]);
        GifDecoder.log("\tLogical Screen Height=" + this.values[1]);
        GifDecoder.log("\tLZW buffer size = " + this.values[0] + " * " + this.values[1]);
        ct = this.globalColorTable;
        // The background is the global entry at the screen's background index, or 0 with no global
        // table or an out-of-range index. A local table keeps it; otherwise it becomes 0 when the
        // background index equals the transparent index in values[12].
        int backgroundColor = this.globalColorTable == null || this.values[6] >= this.globalColorTable.length ? 0 : this.globalColorTable[this.values[6]];
        if (this.values[25] != 0) {
            GifDecoder.log("\tusing local ct");
            ct = this.readColorTable(1 << this.values[28] + 1);
        } else if (this.values[6] == this.values[12]) {
            backgroundColor = 0;
        }

        if (ct == null) {
            throw new IOException("Gif: No Color Table");
        }

        GifDecoder.log("\tct count=" + ct.length);

        // get the LZW minimum code size
        int min = this.reader.read();
        GifDecoder.log("\tLZW min=" + min);

        if (!headerOnly) {
            LzwDecoder lzw = new LzwDecoder(min, this.values[0] * this.values[1]);

            // When decode returns true, the remaining sub-blocks are consumed up to the terminator
            // here, so the next read starts at a block introducer.
            if (lzw.decode(new SubBlockBitReader(this))) {
                skipSubBlocks();
            }

            renderFrame(lzw.getPixels(), ct, backgroundColor);
        } else {
            skipSubBlocks();
            frames.add(new GifFrame(null, this.values[11] * 10, this.values[8], this.values[21], this.values[22], this.values[23], this.values[24],
                    backgroundColor));
        }

    }

    public int getWidth() {
        // The first screen descriptor row names slot 0, the canvas width.
        return this.values[screenDescriptorFormat[0][0]];
    }

    public int getHeight() {
        return this.values[screenDescriptorFormat[1][0]];
    }

    public int getCurrentDelay() {
        return this.getDelay(this.frameIndex);
    }

    public Bitmap[] getFrames() {
        int count = this.frames.size();
        Bitmap[] images = new Bitmap[count];

        for (int i = 0; i < count; ++i) {
            images[i] = ((GifFrame) this.frames.get(i)).bitmap;
        }

        return images;
    }

    public int getFrameCount() {
        return this.frames.size();
    }

    /**
     * Advances before reading and wraps past the last frame to 0; with no frames, frames.get(0)
     * throws IndexOutOfBoundsException.
     */
    public Bitmap nextFrame() {
        ++this.frameIndex;
        if (this.frameIndex > this.frames.size() - 1) {
            this.frameIndex = 0;
        }

        return ((GifFrame) this.frames.get(this.frameIndex)).bitmap;
    }

    /**
     * Null bitmaps from header-only mode are skipped. The frame list itself is left as is, so
     * getFrames still returns the recycled bitmaps.
     */
    public void recycle() {
        if (this.frames != null) {
            Iterator iterator = this.frames.iterator();

            while (iterator.hasNext()) {
                GifFrame frame = (GifFrame) iterator.next();
                if (frame.bitmap != null) {
                    frame.bitmap.recycle();
                }
            }
        }

    }
}
