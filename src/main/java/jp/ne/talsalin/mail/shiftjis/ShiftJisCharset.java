/*
 * Defines a Charset whose decoder and encoder wrap the platform Shift_JIS conversion and each fill
 * their own lookup table through fillMappings.
 */
package jp.ne.talsalin.mail.shiftjis;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ShiftJisCharset extends Charset {

    private static final List ALIASES = Arrays.asList("SHIFT_JIS", "SHIFT-JIS");

    public ShiftJisCharset (final String canonicalName, final String[] aliases) {
        super(canonicalName, aliases);
    }

    /**
     * Pairs the two parallel arrays by index; DECODE keys on the Shift_JIS code and ENCODE on the
     * Unicode char, so a repeated key keeps its last pair.
     */
    static void fillMappings(final HashMap mappings,
                             final CodecDirection direction) {
        int i = 0;
        // Shift_JIS codes and the Unicode characters they map to; both tables are empty
        final char[] sjisCodes = {};
        final char[] unicodeChars = {};
        if (direction == CodecDirection.DECODE) {
            for (; i < sjisCodes.length; i++)
            mappings.put(sjisCodes[i], unicodeChars[i]);
        } else if (direction == CodecDirection.ENCODE) {
            for (; i < unicodeChars.length; i++)
            mappings.put(unicodeChars[i], sjisCodes[i]);
        }
    }

    @Override
    public boolean contains (final Charset cs) {
        // Matches on name only: the other charset's upper-cased canonical name must equal an entry
        // of ALIASES.
        return (ALIASES.contains(cs.name().toUpperCase()));
    }

    @Override
    public CharsetDecoder newDecoder() {
        return new ShiftJisDecoder(this);
    }

    @Override
    public CharsetEncoder newEncoder() {
        return new ShiftJisEncoder(this);
    }
}
