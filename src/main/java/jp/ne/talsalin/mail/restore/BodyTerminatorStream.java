package jp.ne.talsalin.mail.restore;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A filter stream which deals with end delimiter in body section.<br>
 *
 */
public class BodyTerminatorStream extends InputStream {
    /**
     * Matched in order, one character at a time. Each wanted letter is uppercase and also matches
     * its lowercase form, so "end:vbody" followed by CRLF ends the body too.
     */
    private static final String[] DELIMITERS = {"END", ":", "VBODY", "\r\n"};

    private InputStream source;

    private boolean filtering;
    private boolean matched;

    private int charIndex;
    private int delimiterIndex;

    /**
     * Constructs a body terminator stream filter on given source.
     *
     * @param backingStream The original input stream.
     */
    public BodyTerminatorStream(InputStream backingStream) {
        setFiltering(false);
        source = new BufferedInputStream(backingStream);
    }

    private void resetState() {
        charIndex = 0;
        delimiterIndex = 0;
        matched = false;
    }

    private boolean matchesDelimiter(int c) {
        char wanted = nextDelimiterChar();

        return (c == wanted)
            || (c == Character.toLowerCase(wanted));
    }

    private char nextDelimiterChar() {
        char next = DELIMITERS[delimiterIndex].charAt(charIndex);
        ++charIndex;

        if (DELIMITERS[delimiterIndex].length() == charIndex) {
            ++delimiterIndex;
            charIndex = 0;
        }

        if (delimiterIndex == DELIMITERS.length) {
            matched = true;
        }

        return next;
    }

    private boolean isWhitespaceStart(int c) {
        // Spaces and tabs are skipped only between delimiter tokens (charIndex 0), so "END :
        // VBODY" matches but "EN D" does not.
        return (c == ' ' || c == '\t') && charIndex == 0;
    }

    /**
     * Sets the filtering state.
     *
     * @param yes Whether the stream should attempt to identify any delimiter.
     */
    public void setFiltering(boolean yes) {
        filtering = yes;
        resetState();
    }

    @Override
    public int read() throws IOException {
        // When filtering and matched the delimiter, returns EOF.
        if (matched && filtering) {
            return -1;
        }

        int chr = source.read();

        if (filtering) {
            // Mark the stream before test will be needed.
            source.mark(8192);

            // Looks ahead from chr while bytes keep matching. The 8192 mark limit bounds how far
            // the lookahead can go and still reset.
            for (int test = chr; isWhitespaceStart(test) || matchesDelimiter(test); test = source.read()) {
                if (matched) {
                    return -1;
                }
            }

            // Reset to the start position of the unmatched test.
            resetState();
            // Rewinds to just after chr, so the looked-ahead bytes are read again by later calls.
            source.reset();
        }

        return chr;
    }
}
