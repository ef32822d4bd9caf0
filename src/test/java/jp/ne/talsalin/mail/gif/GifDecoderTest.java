/*
 * Builds tiny GIF89a images in memory and checks that GifDecoder reads their size, frame count,
 * palette colours per pixel and frame delay, cycles frames with nextFrame, and tells one-frame and
 * non-GIF input apart. gif() writes the header, a two-colour global palette, then for each frame a
 * control block, an image descriptor and LZW data packed by hand; both tests read its bytes
 * through a ByteArrayInputStream.
 */
package jp.ne.talsalin.mail.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GifDecoderTest {
    /**
     * ARGB values that palette entries 0 and 1 must decode to.
     */
    private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF;

    /** A 2x2 GIF89a, palette {red, blue}, one frame per pixel row given, each with a delay in 1/100 s. */
    static byte[] gif(int[][] frames, int delay) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('G'); out.write('I'); out.write('F'); out.write('8'); out.write('9'); out.write('a');
        out.write(new byte[] {2, 0, 2, 0, (byte) 0x80, 0, 0}, 0, 7);
        out.write(new byte[] {(byte) 0xFF, 0, 0, 0, 0, (byte) 0xFF}, 0, 6);
        for (int[] pixels : frames) {
            out.write(new byte[] {0x21, (byte) 0xF9, 4, 0, (byte) delay, 0, 0, 0}, 0, 8);
            out.write(new byte[] {0x2C, 0, 0, 0, 0, 2, 0, 2, 0, 0, 2}, 0, 11);
            // every code a literal after a clear (code 4), 3 bits each, end with 5
            long bits = 0; int n = 0;
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // A clear code before every literal keeps the code table from growing, so every code
            // stays 3 bits wide; pixels {0,1,1,0} give codes 4,0,4,1,4,1,4,0,5, which is 27 bits:
            // three full bytes and one last byte holding 3 bits.
            int[] codes = new int[pixels.length * 2 + 1];
            for (int i = 0; i < pixels.length; i++) { codes[2 * i] = 4; codes[2 * i + 1] = pixels[i]; }
            codes[codes.length - 1] = 5;
            for (int c : codes) {
                // Codes are packed least significant bit first, as GIF's LZW stream requires, and
                // any whole byte is flushed at once.
                bits |= (long) c << n; n += 3;
                while (n >= 8) { data.write((int) (bits & 0xFF)); bits >>= 8; n -= 8; }
            }
            if (n > 0) data.write((int) bits);
            out.write(data.size());
            out.write(data.toByteArray(), 0, data.size());
            out.write(0);
        }
        out.write(0x3B);
        return out.toByteArray();
    }

    @Test
    public void decodesEveryFrameWithItsPixelsAndDelay() throws Exception {
        GifDecoder decoder = GifDecoder.open(new ByteArrayInputStream(gif(new int[][] {{0, 1, 1, 0}, {1, 1, 1, 1}}, 7)));
        assertEquals(2, decoder.getWidth());
        assertEquals(2, decoder.getHeight());
        assertEquals(2, decoder.getFrameCount());
        Bitmap[] frames = decoder.getFrames();
        assertEquals(RED, frames[0].getPixel(0, 0));
        assertEquals(BLUE, frames[0].getPixel(1, 0));
        assertEquals(BLUE, frames[0].getPixel(0, 1));
        assertEquals(RED, frames[0].getPixel(1, 1));
        assertEquals(BLUE, frames[1].getPixel(0, 0));
        // A delay of 7 hundredths is read back as 70, so the decoder reports milliseconds.
        assertEquals(70, decoder.getCurrentDelay());
        // nextFrame steps from the current frame 0 to frame 1, then wraps back to frame 0.
        assertEquals(frames[1], decoder.nextFrame());
        assertEquals(frames[0], decoder.nextFrame());
    }

    @Test
    public void singleFrameImagesAreNotAnimated() throws Exception {
        byte[] still = gif(new int[][] {{0, 0, 0, 0}}, 0);
        // For a one-frame image this test expects null rather than a bitmap.
        assertEquals(null, GifDecoder.decodeSingleFrame(new ByteArrayInputStream(still)));
        GifDecoder header = GifDecoder.openHeaderOnly(new ByteArrayInputStream(still));
        assertEquals(1, header.getFrameCount());
        assertEquals(0, header.getCurrentDelay());
        header.recycle();
        assertTrue(GifDecoder.isGif(new ByteArrayInputStream(still)));
        assertFalse(GifDecoder.isGif(new ByteArrayInputStream("PNG".getBytes())));
    }
}
