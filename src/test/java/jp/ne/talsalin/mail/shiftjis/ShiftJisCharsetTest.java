/*
 * Checks the app's own Shift_JIS charset from ShiftJisCharsetProvider against the JDK's. It must
 * give the same bytes for kana, kanji, punctuation and half-width text, decode those bytes back to
 * the text, and resolve by alias.
 */
package jp.ne.talsalin.mail.shiftjis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.Charset;

import org.junit.Test;

public class ShiftJisCharsetTest {
    /**
     * Taken from the provider rather than Charset.forName, so the JDK charset serves only as the
     * reference.
     */
    private final Charset sjis = new ShiftJisCharsetProvider().charsetForName("Shift_JIS");

    @Test
    public void japaneseTextEncodesAndDecodesBack() {
        String text = "デコメール、こんにちは。ABC 漢字ｶﾅ";
        byte[] bytes = text.getBytes(sjis);
        assertArrayEquals(text.getBytes(Charset.forName("Shift_JIS")), bytes);
        assertEquals(text, new String(bytes, sjis));
    }

    @Test
    public void charsetShortcutsDoNotRecurse() throws Exception {
        // Charset.encode/decode reuse a per-thread coder found by name: on a new thread it is the app's own
        final String[] result = new String[1];
        // The result leaves the thread through an array, and join orders that write before the
        // assertion reads it.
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
        // A name the provider does not serve returns null.
        assertNull(provider.charsetForName("EUC-JP"));
    }
}
