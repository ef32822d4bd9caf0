/*
 * Turns styled editor text into decorated-mail HTML or plain text. toHtml writes the body wrapper.
 * writeBlocks then cuts the text into runs whose alignment and marquee spans stay constant.
 * writeInline cuts each run at every span boundary and opens link, font and blink tags. writeText
 * escapes characters and expands the image and rule marker characters. isPlainText decides whether
 * HTML is needed at all: it requires a white background and no styling spans.
 */
package jp.ne.talsalin.mail.html;

import android.content.res.ColorStateList;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.URLSpan;

import java.util.Locale;

import jp.ne.talsalin.mail.html.spans.AnimatedImageSpan;
import jp.ne.talsalin.mail.html.spans.BlinkSpan;
import jp.ne.talsalin.mail.html.spans.MarqueeSpan;
import jp.ne.talsalin.mail.html.spans.RefreshableImageSpan;
import jp.ne.talsalin.mail.html.spans.RuleSpan;

/** Writes styled compose text as decorated-mail HTML (the inverse of StyledTextConverter) or plain text. */
public final class HtmlTextUtils {
    /**
     * Marker characters sit in the text where an image or a horizontal rule belongs; spans on them
     * carry the image source or the rule colour.
     */
    private static final char IMAGE_CHAR = '\u007f';
    private static final char RULE_CHAR = '\u0081';

    private HtmlTextUtils() {
    }

    /**
     * Only the low 24 bits are compared, so alpha is ignored: 0xFFFFFFFF and 0x00FFFFFF both count
     * as white.
     */
    private static boolean isWhite(int color) {
        return (color & 0xFFFFFF) == 0xFFFFFF;
    }

    public static boolean isPlainText(CharSequence text, int backgroundColor) {
        if (!isWhite(backgroundColor)) {
            return false;
        }
        if (!(text instanceof Spanned)) {
            return true;
        }
        Spanned spanned = (Spanned) text;
        Object[] spans = spanned.getSpans(0, spanned.length(), Object.class);
        // Any font, blink, marquee, rule or image span, or an alignment other than normal, needs
        // HTML; links and other span types do not.
        for (Object span : spans) {
            if (span instanceof TextAppearanceSpan || span instanceof BlinkSpan
                    || span instanceof MarqueeSpan || span instanceof RuleSpan
                    || span instanceof AnimatedImageSpan || span instanceof RefreshableImageSpan) {
                return false;
            }
            if (span instanceof AlignmentSpan
                    && ((AlignmentSpan) span).getAlignment() != Layout.Alignment.ALIGN_NORMAL) {
                return false;
            }
        }
        return true;
    }

    public static String toPlainText(CharSequence text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Markers are dropped because plain text cannot hold an image or a rule.
            if (c != IMAGE_CHAR && c != RULE_CHAR) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String toHtml(CharSequence text, int backgroundColor, int defaultTextColor,
            boolean fullDocument, String charset) {
        StringBuilder out = new StringBuilder();
        if (fullDocument) {
            out.append("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=")
                    .append(charset).append("\"></head>");
        }
        out.append("<body");
        // A white background adds no bgcolor attribute.
        if (!isWhite(backgroundColor)) {
            out.append(" bgcolor=\"").append(colorString(backgroundColor)).append('"');
        }
        out.append('>');
        if (text instanceof Spanned) {
            writeBlocks(out, (Spanned) text, defaultTextColor);
        } else if (text != null) {
            writeText(out, null, text, 0, text.length());
        }
        out.append("</body>");
        if (fullDocument) {
            out.append("</html>");
        }
        return out.toString();
    }

    private static String colorString(int color) {
        // Locale.US keeps the hex digits ASCII, and the mask drops alpha; for example, 0xFF00FF00
        // gives "#00ff00".
        return String.format(Locale.US, "#%06x", color & 0xFFFFFF);
    }

    /** Alignment and marquee are block tags: one per run with the same block spans. */
    private static void writeBlocks(StringBuilder out, Spanned text, int defaultTextColor) {
        int len = text.length();
        int next;
        for (int i = 0; i < len; i = next) {
            // next is the nearer boundary of the two span types, so both span sets stay constant
            // between i and next.
            int a = text.nextSpanTransition(i, len, AlignmentSpan.class);
            int m = text.nextSpanTransition(i, len, MarqueeSpan.class);
            next = Math.min(a, m);
            AlignmentSpan[] aligns = text.getSpans(i, next, AlignmentSpan.class);
            MarqueeSpan[] marquees = text.getSpans(i, next, MarqueeSpan.class);
            String align = null;
            if (aligns.length > 0) {
                // When several alignment spans overlap, the last one returned wins; normal
                // alignment produces no div.
                Layout.Alignment alignment = aligns[aligns.length - 1].getAlignment();
                if (alignment == Layout.Alignment.ALIGN_CENTER) {
                    align = "center";
                } else if (alignment == Layout.Alignment.ALIGN_OPPOSITE) {
                    align = "right";
                }
            }
            int end = next;
            boolean block = align != null || marquees.length > 0;
            // A block run leaves out its trailing newline because the closing div or marquee
            // already ends the line; for example, centred "abc\n" gives <div
            // align="center">abc</div> with no <br>.
            if (block && end > i && text.charAt(end - 1) == '\n') {
                end--;
            }
            if (align != null) {
                out.append("<div align=\"").append(align).append("\">");
            }
            if (marquees.length > 0) {
                // Only the first marquee span counts; mode 2 maps to alternate and any other mode
                // to scroll.
                out.append(marquees[0].getMode() == 2
                        ? "<marquee behavior=\"alternate\">" : "<marquee behavior=\"scroll\">");
            }
            writeInline(out, text, i, end, defaultTextColor);
            if (marquees.length > 0) {
                out.append("</marquee>");
            }
            if (align != null) {
                out.append("</div>");
            }
        }
    }

    private static void writeInline(StringBuilder out, Spanned text, int start, int end, int defaultTextColor) {
        int next;
        for (int i = start; i < end; i = next) {
            // Splitting at every span boundary keeps each sub-run's span set constant, so its tags
            // can be opened and closed around it.
            next = text.nextSpanTransition(i, end, Object.class);
            StringBuilder close = new StringBuilder();
            for (URLSpan link : text.getSpans(i, next, URLSpan.class)) {
                out.append("<a href=\"").append(escape(link.getURL())).append("\">");
                // Closing tags are prepended so they come out in the reverse order of opening,
                // which keeps the tags nested.
                close.insert(0, "</a>");
            }
            for (TextAppearanceSpan font : text.getSpans(i, next, TextAppearanceSpan.class)) {
                StringBuilder attrs = new StringBuilder();
                ColorStateList colors = font.getTextColor();
                // Colour is written only when it differs from the default text colour, ignoring
                // alpha. Size maps pixels to HTML 1..7 through TextScale.toHtmlSize. A span that
                // sets neither produces no font tag.
                if (colors != null && (colors.getDefaultColor() & 0xFFFFFF) != (defaultTextColor & 0xFFFFFF)) {
                    attrs.append(" color=\"").append(colorString(colors.getDefaultColor())).append('"');
                }
                if (font.getTextSize() > 0) {
                    attrs.append(" size=\"").append(TextScale.toHtmlSize(font.getTextSize())).append('"');
                }
                if (attrs.length() > 0) {
                    out.append("<font").append(attrs).append('>');
                    close.insert(0, "</font>");
                }
            }
            if (text.getSpans(i, next, BlinkSpan.class).length > 0) {
                out.append("<blink>");
                close.insert(0, "</blink>");
            }
            writeText(out, text, text, i, next);
            out.append(close);
        }
    }

    private static void writeText(StringBuilder out, Spanned spanned, CharSequence text, int start, int end) {
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            if (c == IMAGE_CHAR) {
                String src = null;
                if (spanned != null) {
                    // An animated image span is preferred over a plain one; a marker with neither
                    // writes nothing.
                    AnimatedImageSpan[] gifs = spanned.getSpans(i, i + 1, AnimatedImageSpan.class);
                    RefreshableImageSpan[] images = spanned.getSpans(i, i + 1, RefreshableImageSpan.class);
                    if (gifs.length > 0) {
                        src = gifs[0].getSource();
                    } else if (images.length > 0) {
                        src = images[0].getSource();
                    }
                }
                if (src != null) {
                    out.append("<img src=\"").append(escape(src)).append("\">");
                }
            } else if (c == RULE_CHAR) {
                RuleSpan[] rules = spanned != null ? spanned.getSpans(i, i + 1, RuleSpan.class) : new RuleSpan[0];
                out.append("<hr");
                if (rules.length > 0) {
                    // The colour of the first rule span goes into the tag.
                    out.append(" color=\"").append(colorString(rules[0].getColor())).append('"');
                }
                out.append('>');
                // A newline right after the rule is skipped, but only within this range, because
                // <hr> already breaks the line.
                if (i + 1 < end && text.charAt(i + 1) == '\n') {
                    i++;
                }
            } else if (c == '\n') {
                out.append("<br>");
            } else if (c == ' ' && i + 1 < end && text.charAt(i + 1) == ' ') {
                out.append("&nbsp;");
            } else if (c == '<') {
                out.append("&lt;");
            } else if (c == '>') {
                out.append("&gt;");
            } else if (c == '&') {
                out.append("&amp;");
            } else if (c == '"') {
                out.append("&quot;");
            } else {
                out.append(c);
            }
        }
    }

    private static String escape(String s) {
        // & is replaced first so the ampersands of &quot; and &lt;, which are added afterwards,
        // are not escaped again; null gives "".
        return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
