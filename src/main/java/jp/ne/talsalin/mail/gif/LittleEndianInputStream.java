/*
 * Wraps an InputStream and passes the standard read, skip, mark, reset, available and close calls
 * straight through. It adds helpers that build multi-byte integers in either byte order and read
 * fixed-length strings. GifDecoder does all of its header, table and sub-block reads through it.
 */
package jp.ne.talsalin.mail.gif;

import java.io.IOException;
import java.io.InputStream;

public class LittleEndianInputStream extends InputStream {

    /**
     * Each mask keeps only the byte lane that matches the shift at the same index.
     */
    private static final int[] masks = { 0x000000ff, 0x0000ff00, 0x00ff0000, 0xff000000 };
    private static final int[] shifts = { 0, 8, 16, 24 };
    private InputStream stream;

    public LittleEndianInputStream(InputStream inputStream) {
        stream = inputStream;
    }

    @Override
    public int read() throws IOException {
        return stream.read();
    }

    /**
     * Builds an int from numBytes bytes, at most 4 since shifts has 4 entries. In little-endian
     * order byte b goes to bits 8*b; otherwise the first byte is the most significant. Bytes 0x34
     * 0x12 give 0x1234 little-endian and 0x3412 big-endian, and end of stream throws an
     * IOException.
     */
    public int readInt(int numBytes, boolean isLittleEndian) throws IOException {
        int i = 0;
        for (int b = 0; b < numBytes; b++) {
            int k = stream.read();
            int k1 = isLittleEndian ? b : (numBytes - 1) - b;
            if (k < 0) {
                throw new IOException("Unexpected EOF reached!");
            }
            k <<= shifts[k1];
            k &= masks[k1];
            i |= k;
        }
        return i;
    }

    public int readLittleEndian(int numBytes) throws IOException {
        return this.readInt(numBytes, true);
    }

    @Override
    public int available() throws IOException {
        return this.stream.available();
    }

    @Override
    public void close() throws IOException {
        this.stream.close();
    }

    @Override
    public synchronized void mark(int readlimit) {
        this.stream.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return this.stream.markSupported();
    }

    /**
     * Fills a new array with a single read call and decodes it with the platform default charset.
     * A length of 0 gives an empty string, and a negative length throws
     * UnsupportedOperationException.
     */
    public String readString(int len) throws IOException {
        if (len > 0) {
            byte[] b = new byte[len];
            this.stream.read(b);
            return new String(b);
        } else if (len == 0) {
            return "";
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return this.stream.read(buffer);
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        return this.stream.read(buffer, byteOffset, byteCount);
    }

    @Override
    public synchronized void reset() throws IOException {
        this.stream.reset();
    }

    @Override
    public long skip(long byteCount) throws IOException {
        return this.stream.skip(byteCount);
    }
}
