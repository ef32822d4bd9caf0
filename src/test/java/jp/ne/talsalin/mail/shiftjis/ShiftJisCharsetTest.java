package jp.ne.talsalin.mail.shiftjis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.Charset;

import org.junit.Test;

public class ShiftJisCharsetTest {
    private final Charset sjis = new ShiftJisCharsetProvider().charsetForName("Shift_JIS");

    @Test
    public void japaneseTextEncodesAndDecodesBack() {
        String text = "デコメール、こんにちは。ABC 漢字ｶﾅ";
        byte[] bytes = text.getBytes(sjis);
        assertArrayEquals(text.getBytes(Charset.forName("Shift_JIS")), bytes);
        assertEquals(text, new String(bytes, sjis));
    }

    @Test
    public void aliasesFindTheCharsetAndOtherNamesDoNot() {
        ShiftJisCharsetProvider provider = new ShiftJisCharsetProvider();
        assertEquals(sjis, provider.charsetForName("SJIS"));
        assertEquals(sjis, provider.charsetForName("x-sjis"));
        assertNull(provider.charsetForName("EUC-JP"));
    }
}
