/*
 * Supplies one Shift_JIS charset to Charset lookups, matching its canonical name or any alias
 * listed here.
 */
package jp.ne.talsalin.mail.shiftjis;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.Arrays;
import java.util.Iterator;

public class ShiftJisCharsetProvider extends CharsetProvider{
    private static final String[] aliases = {
        "ms_kanji",
        "csshiftjis",
        "shift-jis",
        "x-sjis",
        "sjis"};

    private Charset charset = new ShiftJisCharset("Shift_JIS",aliases);

    @Override
    public Charset charsetForName(String charsetName) {
        // The canonical name matches case-insensitively, while aliases are compared against the
        // lowercased request, which is why every alias above is lowercase; a null name throws.
        if(charset.name().equalsIgnoreCase(charsetName)
                || charset.aliases().contains(charsetName.toLowerCase())) {
            return charset;
        }
        return null;
    }

    @Override
    public Iterator charsets() {
        return Arrays.asList(new Charset[]{charset}).iterator();
    }
}
