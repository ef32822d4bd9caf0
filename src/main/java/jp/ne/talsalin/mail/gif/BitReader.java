package jp.ne.talsalin.mail.gif;

import java.io.IOException;

/**
 * Packs codes least significant bit first from bytes supplied by readByte.
 */
public abstract class BitReader {
    private int bitCount = 0;
    private int bitBuffer = -1;

    /**
     * Reads the next byte, or returns -1 when no more data is available.
     */
    public abstract int readByte() throws IOException;

    /**
     * The first bits read land in the low positions: bytes 0xAB then 0x01 at codeSize 9 give
     * 0x1AB. A partial code at end of data is dropped and -1 returned.
     */
    public int readBits(int codeSize) throws IOException {
        int result = 0;
        for (int i = 0; i < codeSize; ) {
            if (0 == bitCount) {
                bitBuffer = readByte();
                if (-1 == bitBuffer) {
                    reset();
                    return -1; //eof is reached
                }
                bitCount = 8;
            }

            int need = codeSize - i;
            if (bitCount < need) {
                need = bitCount;
            }
            int code = bitBuffer;
            // mask off the necessary bits
            code &= (0xFF >> (8 - need));
            // add the bits to the pixel code
            result |= (code << i);
            // remove the necessary bits
            bitCount -= need;
            bitBuffer >>= need;
            // increment the read bit count
            i += need;
        }
        return result;
    }

    public void reset() {
        bitCount = 0;
    }
}
