/*
 * Feeds LZW image data to BitReader one byte at a time. When the current sub-block is used up, it
 * pulls the next one through GifDecoder.readSubBlock.
 */
package jp.ne.talsalin.mail.gif;

import java.io.IOException;

class SubBlockBitReader extends BitReader {
    final GifDecoder decoder;
    /**
     * blockEnd is the index of the last byte in the current block, and blockPos is the last index
     * returned. Both start at -1 so that the first call loads a block; a 3-byte block sets
     * blockEnd to 2 and serves positions 0 to 2.
     */
    int blockEnd = -1;
    int blockPos = -1;

    SubBlockBitReader(GifDecoder decoder) {
        this.decoder = decoder;
    }

    @Override
    public int readByte() throws IOException {
        int b = -1;
        if (blockPos == blockEnd) {
            // A zero-length terminator makes this -1, and the -1 returned below tells BitReader
            // the data has ended.
            blockEnd = decoder.readSubBlock() - 1;
            if (blockEnd < 0) {
                return b; //EOF is reached
            }
            blockPos = -1;
        }
        // get the next
        blockPos++;
        b = decoder.buffer[blockPos] & 0xFF;
        return b;
    }
}
