package jp.ne.talsalin.mail.gif;

import java.io.IOException;

/**
 * Expands GIF LZW codes into color-table indices. Each codeTable entry holds its entire index
 * string, so output is a copy rather than a chain walk.
 */
public class LzwDecoder {
    private int minCodeSize;
    private int[] pixels;
    private int pixelIndex = 0;

    private int[][] codeTable;

    public LzwDecoder(int minCodeSize, int bufferSize) {
        this.minCodeSize = minCodeSize;

        pixels = new int[bufferSize];
        // 4096 slots is the 12-bit code limit.
        codeTable = new int[1 << 12][];

    }

    /**
     * Write "pixel" to the pixel buffer.
     */
    private void writePixel(int pixel) {
        pixels[pixelIndex] = pixel;
        pixelIndex++;
    }

    /**
     * Add to the code table.
     */
    private void addCode(int codeTableIndex, int clearCode, int oldCode, int lastCode) {
        // Here oldCode is the previous code and lastCode the one just read. The entry is the
        // previous string plus the first index of the current one; when the current code is the
        // slot being defined, that index comes from the previous string: previous [5] gives [5,
        // 5].
        int suffix;
        if (lastCode < codeTableIndex) {
            //known code
            if (lastCode < clearCode) {
                suffix = lastCode;
            } else {
                suffix = codeTable[lastCode][0];
            }
        } else {
            if (oldCode < clearCode) {
                //single character
                suffix = oldCode;
            } else {
                suffix = codeTable[oldCode][0];
            }
        }

        if (oldCode < clearCode) {
            codeTable[codeTableIndex] = new int[]{oldCode, suffix};
        } else {
            int[] oldCodeTable = codeTable[oldCode];
            codeTable[codeTableIndex] = new int[oldCodeTable.length + 1];
            for (int i = 0; i < oldCodeTable.length; i++) {
                codeTable[codeTableIndex][i] = oldCodeTable[i];
            }
            codeTable[codeTableIndex][oldCodeTable.length] = suffix;
        }
    }

    /**
     * Write a sequence of codes to the pixel buffer.
     */
    private void writeCodes(int[] codes) {
        // write the pixel buffer
        for (int i = 0; i < codes.length; i++) {
            pixels[pixelIndex + i] = codes[i];
        }
        pixelIndex += codes.length;
    }

    /**
     * Decode a GIF image frame.
     */
    public boolean decode(BitReader bitIn) throws IOException {
        boolean eof = false;

        // get the starting code size and create the EOI code
        int codeSize;
        // Minimum size 1 starts with 3-bit codes, like size 2. Minimum 8 gives clear 256, end 257,
        // first new entry 258 and 9-bit codes.
        if (1 == minCodeSize) {
            codeSize = 3;
        } else {
            codeSize = minCodeSize + 1;
        }

        int clearCode = 1 << minCodeSize;
        int eoiCode = clearCode + 1;
        int codeSizeLimit = (1 << codeSize) - 1;

        // initialize the previous code and the code table; -1 marks an empty table
        int lastCode = 0;
        int codeTableIndex = -1;
        boolean clear = false;

        while (true) {
            // check for a buffer clear
            if (clear) {
                // clear the code table
                if (1 == minCodeSize) {
                    codeSize = 3;
                } else {
                    codeSize = minCodeSize + 1;
                }
                codeSizeLimit = (1 << codeSize) - 1;
                codeTableIndex = -1;
                clear = false;
            } else if (codeTableIndex == codeSizeLimit + 1) {
                // Width grows when the next slot passes the current range: slot 512 moves 9-bit
                // codes to 10 bits. At 12 bits it never grows.
                if (codeTableIndex < 1 << 12) {
                    // increase the code size
                    codeSize++;
                    codeSizeLimit = (1 << codeSize) - 1;
                }
            }

            // get the next code
            int codeBuffer = bitIn.readBits(codeSize);
            if (-1 == codeBuffer) {
                break;
            }

            if (eoiCode == codeBuffer) {
                // stop decoding
                eof = true;
                break;
            }

            if (clearCode == codeBuffer) {
                // set buffer clear
                clear = true;
                continue;
            }

            // check the code table size
            if (codeTableIndex >= 1 << 12) {
                // With 4096 entries, any code other than clear or end-of-information ends
                // decoding.
                break;
            }

            if (codeTableIndex < 0) {
                // write the 1st pixel
                writePixel(codeBuffer);
                // Incremented below, so the first new entry takes eoiCode + 1.
                codeTableIndex = eoiCode;
            } else {
                // A code equal to codeTableIndex is defined by addCode before it is written.
                if (codeBuffer > eoiCode) {
                    // add to buffer using the codeTable
                    addCode(codeTableIndex, clearCode, lastCode, codeBuffer);

                    // write to byte buffer using the codeTable
                    writeCodes(codeTable[codeBuffer < codeTableIndex ? codeBuffer : codeTableIndex]);
                } else {
                    // write a single pixel
                    writePixel(codeBuffer);

                    // add to the code table
                    addCode(codeTableIndex, clearCode, lastCode, codeBuffer);
                }
            }

            // increment and set the last code
            codeTableIndex++;
            lastCode = codeBuffer;
        }

        // True only when the end-of-information code was read.
        return eof;
    }

    /**
     * Returns the live array; entries never written stay 0.
     */
    public int[] getPixels() {
        return pixels;
    }
}
