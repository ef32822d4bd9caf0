/*
 * Static helpers for moving an XmlPullParser forward: skipping a subtree, seeking the next start
 * tag, and reading an element's text.
 */
package jp.ne.talsalin.mail.util;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlUtils {
    public static void skipSubTree(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        // Call it while the parser is on a start tag. For example, from a start tag at depth 2,
        // end tags at depth 3 are passed over, and it stops at the depth-2 end tag or at document
        // end.
        final int outerDepth = parser.getDepth();
        int type;
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && (type != XmlPullParser.END_TAG || parser.getDepth() > outerDepth)) {
        }
    }

    public static final void expectStartTag(XmlPullParser par, String expected)
            throws IOException, XmlPullParserException {
        int type;
        // Text and end tags are skipped; reaching END_DOCUMENT means no start tag remains.
        while ((type = par.next()) != XmlPullParser.START_TAG
                && type != XmlPullParser.END_DOCUMENT) {
        }

        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }

        if (!par.getName().equals(expected)) {
            throw new XmlPullParserException("Unexpected start tag: found "
                    + par.getName() + ", expected " + expected);
        }
    }

    public static final void nextStartTag(XmlPullParser par) throws IOException,
            XmlPullParserException {
        int type;
        // Same loop with no check, so the caller must test the event type afterwards.
        while ((type = par.next()) != XmlPullParser.START_TAG
                && type != XmlPullParser.END_DOCUMENT) {
        }
    }

    public static String readText(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        String result = "";
        // Returns "" when the next event is not text, as for an empty element. Otherwise it
        // returns the text and moves on to the next tag.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }
}
