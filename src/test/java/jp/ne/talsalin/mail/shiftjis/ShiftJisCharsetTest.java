/*
 * Checks the app's own Shift_JIS charset: it must give the same bytes as the platform's Shift_JIS,
 * round-trip through streams whose buffers split characters, work through Charset.encode/decode on
 * a fresh thread, and answer only to its aliases.
 */
package jp.ne.talsalin.mail.shiftjis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

import org.junit.Test;

public class ShiftJisCharsetTest {
    /**
     * Taken straight from the provider, so every test uses the app's charset rather than the
     * platform's.
     */
    private final Charset sjis = new ShiftJisCharsetProvider().charsetForName("Shift_JIS");

    @Test(timeout = 10000)
    public void japaneseTextEncodesAndDecodesBack() throws Exception {
        String text = "デコメール、こんにちは。ABC 漢字ｶﾅ";
        byte[] bytes = text.getBytes(sjis);
        // The platform charset serves as the reference for each byte.
        assertArrayEquals(text.getBytes(Charset.forName("Shift_JIS")), bytes);
        assertEquals(text, new String(bytes, sjis));
        // streams hand the coders buffers smaller than the text, and split a two-byte character between two reads
        String longText = "a".repeat(8191) + "漢字".repeat(3000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Writer writer = new OutputStreamWriter(out, sjis);
        writer.write(longText);
        writer.close();
        assertArrayEquals(longText.getBytes(Charset.forName("Shift_JIS")), out.toByteArray());
        StringWriter read = new StringWriter();
        // A 100-char copy buffer makes the decoder return output in many small pieces.
        IOUtils.copyLarge(new InputStreamReader(new ByteArrayInputStream(out.toByteArray()), sjis), read, new char[100]);
        assertTrue(longText.equals(read.toString()));
    }

    @Test
    public void charsetShortcutsDoNotRecurse() throws Exception {
        // Charset.encode/decode reuse a per-thread coder found by name: on a new thread it is the app's own
        final String[] result = new String[1];
        // Run on a new thread so the per-thread coder cache starts empty.
        Thread thread = new Thread(() -> result[0] = sjis.decode(sjis.encode("デコメール")).toString());
        thread.start();
        thread.join();
        assertEquals("デコメール", result[0]);
    }

    @Test
    public void aliasesFindTheCharsetAndOtherNamesDoNot() {
        ShiftJisCharsetProvider provider = new ShiftJisCharsetProvider();
        assertEquals(sjis, provider.charsetForName("SJIS"));
        assertEquals(sjis, provider.charsetForName("x-sjis"));
        // A name that is not an alias yields null.
        assertNull(provider.charsetForName("EUC-JP"));
    }
}
