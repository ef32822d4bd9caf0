/*
 * Converts an HTML mail body into an Android Spanned for a TextView. convert runs a TagSoup parser
 * whose ConverterContentHandler calls startElement and endElement for each tag and appends
 * collapsed text to the shared builder. Start handlers drop zero-width marker objects at the
 * current end. End handlers find the last marker of the same class, remove it, and lay the real
 * style span over the text written since it was placed. Images come from a CidImageGetter, the
 * attachment provider or attachments already seen, and setView later attaches a view and starts
 * animated spans.
 */
package jp.ne.talsalin.mail.html;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.CharacterStyle;
import android.text.style.ReplacementSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import jp.ne.talsalin.mail.model.Attachment;
import jp.ne.talsalin.mail.model.SourcedSpan;
import jp.ne.talsalin.mail.gif.GifDecoder;
import jp.ne.talsalin.mail.html.spans.AnimatedImageSpan;
import jp.ne.talsalin.mail.html.spans.Animatable;
import jp.ne.talsalin.mail.html.spans.BlinkSpan;
import jp.ne.talsalin.mail.html.spans.MarqueeSpan;
import jp.ne.talsalin.mail.html.spans.RefreshableImageSpan;
import jp.ne.talsalin.mail.html.spans.RuleSpan;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.provider.AttachmentContract;
import jp.ne.talsalin.mail.provider.EmailProvider;
import jp.ne.talsalin.mail.util.CidImageGetter;
import jp.ne.talsalin.mail.util.MessageUtil;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class StyledTextConverter {
    /**
     * Shared by every instance: convert installs it into each TagSoup parser, and the content
     * handler reads the nbsp entity from it.
     */
    static final org.ccil.cowan.tagsoup.HTMLSchema schema = new org.ccil.cowan.tagsoup.HTMLSchema();

    private boolean interactive;
    /**
     * Builder for the current conversion. It is replaced on each convert call and returned from
     * it, and the content handler and setView also read it.
     */
    SpannableStringBuilder text;
    /**
     * Attachments that image spans were created for, each added once by startImage.
     * findAttachment, loadImage and loadBitmap also search it as a fallback source.
     */
    private ArrayList attachments;
    /**
     * Keyed by the full src value, including the cid: prefix, and kept across convert calls.
     */
    private Map cidCache;
    /**
     * Opaque ARGB colour taken from the body's bgcolor. It is -1, opaque white, when none was
     * parsed.
     */
    private int backgroundColor;
    private Context context;
    private int imageSize;
    private long messageKey;
    /**
     * When true, links, blink and marquee content get no span, while font styling and div
     * alignment still apply.
     */
    private boolean suppressed;
    private CidImageGetter contentSource;
    private ContentHandler contentHandler;
    /**
     * May be null, as with the Context-only constructor. Spans receive whatever view is current
     * when they are created, and setView hands a later view to animated spans.
     */
    private TextView view;
    /**
     * Div alignments queued by endDiv; the content handler applies and clears them in endDocument.
     */
    HashSet alignments;

    /**
     * Builds a converter with no view, image size 0 and suppression off; a view can be given later
     * through setView.
     */
    public StyledTextConverter(Context viewContext, long messageKey, CidImageGetter contentSource, boolean interactive) {
        this(viewContext, null, messageKey, contentSource, 0, false, interactive);
    }

    public StyledTextConverter(TextView view, long messageKey, CidImageGetter contentSource, int size, boolean suppressed) {
        this(view.getContext(), view, messageKey, contentSource, size, suppressed, false);
    }

    public StyledTextConverter(TextView view, long messageKey, CidImageGetter contentSource, int size, boolean suppressed, boolean interactive) {
        this(view.getContext(), view, messageKey, contentSource, size, suppressed, interactive);
    }

    /**
     * All other constructors delegate here.
     */
    public StyledTextConverter(Context viewContext, TextView view, long messageKey, CidImageGetter contentSource, int size, boolean suppressed, boolean interactive) {
        this.cidCache = new HashMap();
        this.contentHandler = new ConverterContentHandler(this);
        this.interactive = interactive;
        this.view = view;
        this.context = viewContext;
        this.messageKey = messageKey;
        this.contentSource = contentSource;
        this.attachments = new ArrayList();
        this.imageSize = size;
        this.suppressed = suppressed;
        this.backgroundColor = -1;
        this.alignments = new HashSet();
    }

    public StyledTextConverter(TextView view, long messageKey, CidImageGetter contentSource, boolean interactive) {
        this(view.getContext(), view, messageKey, contentSource, 0, false, interactive);
    }

    /**
     * Returns the last element getSpans gives for the marker class, or null when none is open. The
     * close handlers treat that element as the most recently opened marker of the kind.
     */
    private static Object findLastSpan(Spanned range, Class kind) {
        Object[] spans = range.getSpans(0, range.length(), kind);
        if (spans == null || spans.length == 0) {
            return null;
        }
        return spans[spans.length - 1];
    }

    /**
     * Replaces the LinkTag marker with a URLSpan over the anchor's text. An anchor without href,
     * with no content, or under suppression only loses its marker.
     */
    private void endLink(SpannableStringBuilder text) {
        int end = text.length();
        Object last = findLastSpan(text, LinkTag.class);
        int start = text.getSpanStart(last);
        text.removeSpan(last);
        if (start != end && !this.suppressed && ((LinkTag) last).href != null) {
            // Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so text appended later does not extend the
            // finished span.
            text.setSpan(new URLSpan(((LinkTag) last).href), start, end, 33);
        }
    }

    private void closeSpan(SpannableStringBuilder text, Class kind, Object span) {
        int end = text.length();
        Object last = findLastSpan(text, kind);
        int start = text.getSpanStart(last);
        text.removeSpan(last);
        if (start != end && !this.suppressed) {
            text.setSpan(span, start, end, 33);
        }
    }

    /**
     * Flag 17 is SPAN_MARK_MARK. The zero-width marker keeps its offset as text is appended, so
     * getSpanStart at the close tag gives the element's starting offset.
     */
    private void openSpan(SpannableStringBuilder text, Object span) {
        int here = text.length();
        text.setSpan(span, here, here, 17);
    }

    private void startLink(SpannableStringBuilder text, Attributes atts) {
        text.setSpan(new LinkTag(atts.getValue("", "href")), text.length(), text.length(), 17);
    }

    /**
     * Closes a div: removes its AlignTag marker, queues an alignment for the text written inside
     * it, and ends the line.
     */
    private void endDiv(SpannableStringBuilder text) {
        int end = text.length();
        Object last = findLastSpan(text, AlignTag.class);
        int start = text.getSpanStart(last);
        text.removeSpan(last);
        // An empty div queues nothing, and neither does a missing align attribute. Values other
        // than center and right, such as "left" or "justify", map to ALIGN_NORMAL.
        if (start != end) {
            String align = ((AlignTag) last).align;
            if (align != null) {
                Layout.Alignment a = Layout.Alignment.ALIGN_NORMAL;
                if (align.equalsIgnoreCase("center")) {
                    a = Layout.Alignment.ALIGN_CENTER;
                } else if (align.equalsIgnoreCase("right")) {
                    a = Layout.Alignment.ALIGN_OPPOSITE;
                }
                // alignment spans are applied once the whole document is parsed
                AlignmentEntry entry = new AlignmentEntry();
                entry.start = start;
                entry.end = end;
                entry.span = new AlignmentSpan.Standard(a);
                this.alignments.add(entry);
            }
        }
        // Equivalent to end > 0 with a last character other than a newline: the div's line is
        // ended unless the text is empty. The added newline lies outside the queued range, which
        // stops at end.
        if ((end < 1 || text.charAt(end - 1) != '\n') && end != 0) {
            text.append("\n");
        }
    }

    /**
     * Throws away everything collected before the body, such as head text, then applies bgcolor.
     */
    private void startBody(SpannableStringBuilder text, Attributes atts) {
        text.delete(0, text.length());
        int color = TextScale.parseColor(atts.getValue("", "bgcolor"));
        if (color != -1) {
            // OR-ing with 0xFF000000 (-16777216) sets full alpha, so a colour without alpha
            // becomes opaque.
            this.backgroundColor = color | -16777216;
        } else {
            this.backgroundColor = -1;
        }
        if (this.view != null) {
            this.view.setBackgroundColor(this.backgroundColor);
            MessageUtil.setTextColorForBackground(this.view, this.backgroundColor);
        }
    }

    /**
     * Keeps only the ASCII digits: "+3" gives "3", "-1" gives "1", and a value with no digits
     * gives an empty string.
     */
    private String digitsOnly(String s) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if ('0' <= ch && ch <= '9') {
                result.append(ch);
            }
        }
        return result.toString();
    }

    /**
     * Replaces the FontTag marker with a TextAppearanceSpan carrying the parsed colour and scaled
     * size; an empty font element adds no span.
     */
    private void endFont(SpannableStringBuilder text) {
        int end = text.length();
        Object last = findLastSpan(text, FontTag.class);
        int start = text.getSpanStart(last);
        text.removeSpan(last);
        if (start != end) {
            FontTag tag = (FontTag) last;
            ColorStateList color = null;
            if (!TextUtils.isEmpty(tag.color)) {
                int zcolor = TextScale.parseColor(tag.color);
                if (zcolor != -1) {
                    color = ColorStateList.valueOf(-16777216 | zcolor);
                }
            }
            // Size stays 0 when the attribute is missing or has no digits. TextAppearanceSpan
            // applies a size only when it is above zero, and a null colour leaves the colour
            // unchanged.
            int size = 0;
            if (!TextUtils.isEmpty(tag.size)) {
                // A relative size such as "+2" becomes the plain value 2 before TextScale maps it
                // to a text size.
                tag.size = digitsOnly(tag.size);
                if (!TextUtils.isEmpty(tag.size)) {
                    size = TextScale.getTextSize(this.context, Integer.parseInt(tag.size));
                }
            }
            text.setSpan(new TextAppearanceSpan(null, 0, size, color, null), start, end, 33);
        }
    }

    /**
     * Starts the div on a new line and places an AlignTag marker. The newline is added only when
     * the text already holds more than one character and does not end in one. here is read before
     * that append, so the marker sits at the newline's offset.
     */
    private void startDiv(SpannableStringBuilder text, Attributes atts) {
        String align = atts.getValue("", "align");
        int here = text.length();
        if (here > 1 && text.charAt(here - 1) != '\n') {
            text.append('\n');
        }
        text.setSpan(new AlignTag(align), here, here, 17);
    }

    /**
     * Linear search of this converter's attachments for the first one whose contentId equals cid;
     * returns null when none matches. cid must be non-null.
     */
    private Attachment findAttachment(String cid) {
        Iterator iterator = this.attachments.iterator();
        while (iterator.hasNext()) {
            Attachment a = (Attachment) iterator.next();
            if (cid.equals(a.contentId)) {
                return a;
            }
        }
        return null;
    }

    /**
     * Replaces the MarqueeTag marker with a MarqueeSpan on a line of its own, unless the element
     * is empty or suppression is on.
     */
    private void endMarquee(SpannableStringBuilder text) {
        int end = text.length();
        Object last = findLastSpan(text, MarqueeTag.class);
        int start = text.getSpanStart(last);
        text.removeSpan(last);
        if (start != end && !this.suppressed) {
            MarqueeTag marquee = (MarqueeTag) last;
            // "alternate", in any case, selects behaviour 2; anything else, including a missing
            // attribute, selects 1.
            int behavior = "alternate".equalsIgnoreCase(marquee.behavior) ? 2 : 1;
            // Example: text "ab" followed by marquee "cd" gives start 2 and end 4. 'b' is not a
            // newline, so "\n" is inserted at 2, and the span then covers 3 to 5 of "ab\ncd".
            if (start > 0 && text.charAt(start - 1) != '\n') {
                text.insert(start, "\n");
                start++;
                end++;
            }
            text.setSpan(new MarqueeSpan(this.view, behavior), start, end, 33);
            // The trailing newline keeps the following text off the marquee's line and lies
            // outside the span.
            text.append("\n");
        }
    }

    private void startFont(SpannableStringBuilder text, Attributes atts) {
        text.setSpan(new FontTag(atts.getValue("", "color"), atts.getValue("", "size")), text.length(), text.length(), 17);
    }

    /**
     * Decodes a single frame from the first attachment whose contentId equals cid, opening
     * filePath directly. If decoding throws, the error is logged and the search moves on to later
     * attachments. A decode that returns null still ends the search.
     */
    private GifDecoder loadImage(String cid) {
        GifDecoder decoder = null;
        if (this.attachments != null) {
            Iterator iterator = this.attachments.iterator();
            while (iterator.hasNext()) {
                Attachment a = (Attachment) iterator.next();
                try {
                    if (cid.equals(a.contentId)) {
                        decoder = GifDecoder.decodeSingleFrame(new FileInputStream(a.filePath));
                        break;
                    }
                } catch (Throwable t) {
                    Log.e("StyledTextConverter", " ", t);
                }
            }
        }
        return decoder;
    }

    /**
     * Only closing p tags are handled; each adds one newline without checking for an existing one.
     */
    private void endParagraph(SpannableStringBuilder spannableStringBuilder) {
        spannableStringBuilder.append('\n');
    }

    /**
     * Puts a horizontal rule on a line of its own. A newline is added first if the text does not
     * already end in one, then the placeholder, then a trailing newline.
     */
    private void startRule(SpannableStringBuilder text, Attributes atts) {
        int color = TextScale.parseColor(atts.getValue("", "color"));
        // A missing or unparsable colour falls back to opaque black.
        if (color == -1) {
            color = -16777216;
        }
        int start = text.length();
        if (start > 0 && text.charAt(start - 1) != '\n') {
            text.append("\n");
            // start moves past the inserted newline, so the span covers only the placeholder.
            start++;
        }
        // placeholder character that carries the rule span
        text.append("\u0081");
        text.setSpan(new RuleSpan(this.view, color | -16777216), start, text.length(), 33);
        text.append("\n");
    }

    /**
     * Works like loadImage, but resolves filePath through EmailProvider.fileFromPath and decodes a
     * still bitmap. Attachments without a path are skipped, and a null decode result lets later
     * matching attachments be tried.
     */
    private Drawable loadBitmap(String cid) {
        Drawable d = null;
        if (this.attachments != null) {
            Iterator iterator = this.attachments.iterator();
            while (iterator.hasNext()) {
                Attachment a = (Attachment) iterator.next();
                try {
                    if (cid.equals(a.contentId) && a.filePath != null) {
                        File file = EmailProvider.fileFromPath(this.context, a.filePath);
                        Bitmap img = MessageUtil.decodeBitmapSafely(file.getPath(), a.mimeType, true);
                        if (img != null) {
                            d = new BitmapDrawable(null, img);
                            break;
                        }
                    }
                } catch (Throwable t) {
                    Log.e("StyledTextConverter", " ", t);
                }
            }
        }
        return d;
    }

    private void startMarquee(SpannableStringBuilder text, Attributes atts) {
        text.setSpan(new MarqueeTag(atts.getValue("", "behavior")), text.length(), text.length(), 17);
    }

    private void startLineBreak(SpannableStringBuilder text, Attributes atts) {
        text.append("\n");
    }

    /**
     * Resolves an img src to a GIF frame, a still drawable or a fallback icon. It then appends a
     * placeholder carrying the image span and links the span to its attachment when one is found.
     * Which sources are tried depends on whether a CidImageGetter was supplied and whether src
     * starts with cid:.
     */
    private void startImage(SpannableStringBuilder text, Attributes atts) {
        Drawable drawable = null;
        ContentResolver resolver = this.context.getContentResolver();
        Attachment attachment = null;
        String src = atts.getValue("", "src");
        GifDecoder gif = null;
        boolean isIcon = false;
        if (src != null) {
            // With a CidImageGetter, the GIF path is tried only when it allows image loading;
            // getDrawable is the fallback.
            if (this.contentSource != null) {
                if (this.contentSource.getLoadImages()) {
                    gif = this.contentSource.loadCidImage(src);
                }
                if (gif == null) {
                    drawable = this.contentSource.getDrawable(src);
                }
                if (this.contentSource.getParts() != null) {
                    Iterator iterator = this.contentSource.getParts().iterator();
                    while (iterator.hasNext()) {
                        Attachment part = (Attachment) iterator.next();
                        // Drops the first four characters, the length of "cid:", without checking
                        // the prefix. The length check stops substring from throwing on shorter
                        // values. Example: "cid:a1" matches contentId "a1".
                        if (src.length() >= 4 && src.substring(4).equals(part.contentId)) {
                            attachment = part;
                            break;
                        }
                    }
                }
            } else if (src.indexOf("cid:", 0) == 0) {
                // Looks up the attachment row for this content id within the current message.
                Cursor c = resolver.query(AttachmentContract.CONTENT_URI, AttachmentContract.PROJECTION, "contentId=? and attchment_messageKey=?", new String[]{src.substring(4), String.valueOf(this.messageKey)}, null);
                // A null cursor skips all loading here, which leaves the default icon.
                if (c != null) {
                    try {
                        if (c.moveToNext()) {
                            // A cached Attachment for this src is reused, so repeated images share
                            // one object and one list entry.
                            attachment = (Attachment) this.cidCache.get(src);
                            if (attachment == null) {
                                attachment = new Attachment();
                                attachment.loadFromCursor(c);
                                this.cidCache.put(src, attachment);
                            }
                            if (attachment.filePath != null) {
                                File file = EmailProvider.fileFromPath(this.context, attachment.filePath);
                                if (!file.exists()) {
                                    Log.e("StyledTextConverter", "Image file not found at uri " + attachment.filePath);
                                } else {
                                    try {
                                        // A GIF frame is tried first. Not-found, I/O and
                                        // out-of-memory errors leave gif null, so the bitmap
                                        // decode below runs.
                                        gif = GifDecoder.decodeSingleFrame(resolver.openInputStream(Uri.fromFile(file)));
                                    } catch (FileNotFoundException e) {
                                        Log.v("StyledTextConverter", "File not found from " + Uri.fromFile(file));
                                    } catch (IOException e) {
                                    } catch (OutOfMemoryError e) {
                                    }
                                    if (gif == null) {
                                        Bitmap img = MessageUtil.decodeBitmapSafely(file.getPath(), attachment.mimeType, true);
                                        if (img != null) {
                                            drawable = new BitmapDrawable(null, img);
                                        }
                                    }
                                }
                            }
                        } else {
                            // With no provider row, this falls back to an attachment found earlier
                            // in this conversion and caches it under src.
                            attachment = (Attachment) this.cidCache.get(src);
                            if (attachment == null) {
                                attachment = findAttachment(src.substring("cid:".length()));
                                if (attachment != null) {
                                    this.cidCache.put(src, attachment);
                                }
                            }
                        }
                    } finally {
                        // Closing inside finally releases the cursor even when loading throws.
                        c.close();
                        // fall back to attachments already known to this converter
                        if (gif == null && drawable == null) {
                            gif = loadImage(src.substring("cid:".length()));
                            if (gif == null) {
                                drawable = loadBitmap(src.substring("cid:".length()));
                            }
                        }
                    }
                }
            } else if (drawable == null) {
                gif = loadImage(src);
                if (gif == null) {
                    drawable = loadBitmap(src);
                }
            }
        }
        // A null src, or any path that loaded nothing, ends here; isIcon tells the span that it
        // holds the default icon.
        if (drawable == null && gif == null) {
            isIcon = true;
            drawable = SkinResourceManager.getDrawable("default_inline_image");
            Log.v("StyledTextConverter", "startImg R.drawable.icon d=" + drawable);
        }
        int start = text.length();
        // placeholder character that carries the image span
        text.append("\u007f");
        // A GIF result gets an AnimatedImageSpan, and everything else, including the icon, gets a
        // RefreshableImageSpan. Both receive the current view, which may still be null before
        // setView.
        ReplacementSpan span = gif != null ? new AnimatedImageSpan(gif, this.view, src, this.imageSize, attachment, this.interactive) : new RefreshableImageSpan(this.view, drawable, src, isIcon, this.imageSize, attachment, this.interactive);
        // The span is registered with its attachment, and the attachment is listed once, for
        // getAttachments and the fallback searches.
        if (attachment != null) {
            attachment.addSpan((SourcedSpan) span);
            if (!this.attachments.contains(attachment)) {
                this.attachments.add(attachment);
            }
        }
        text.setSpan(span, start, text.length(), 33);
    }

    /**
     * Parses htmlDocument with TagSoup into a new builder and returns that builder itself.
     * Attachments, the cid cache and the background colour carry over between calls on one
     * converter. Checked SAX and I/O exceptions are rethrown as RuntimeException.
     */
    public Spanned convert(String htmlDocument) {
        this.text = new SpannableStringBuilder();
        org.ccil.cowan.tagsoup.Parser reader = new org.ccil.cowan.tagsoup.Parser();
        try {
            reader.setProperty("http://www.ccil.org/~cowan/tagsoup/properties/schema", schema);
            reader.setContentHandler(this.contentHandler);
            reader.parse(new InputSource(new StringReader(htmlDocument)));
        } catch (SAXNotRecognizedException e) {
            throw new RuntimeException(e);
        } catch (SAXNotSupportedException e2) {
            throw new RuntimeException(e2);
        } catch (IOException e3) {
            throw new RuntimeException(e3);
        } catch (SAXException e4) {
            throw new RuntimeException(e4);
        }
        return this.text;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList getAttachments() {
        return this.attachments;
    }

    /**
     * Must follow convert, because it reads the builder that convert creates. It reapplies the
     * body colours to the new view, hands that view to every animatable span and starts them. A
     * null view is still passed on.
     */
    public void setView(TextView view) {
        this.view = view;
        if (view != null) {
            view.setBackgroundColor(this.backgroundColor);
            MessageUtil.setTextColorForBackground(this.view, this.backgroundColor);
        }
        // Image spans are ReplacementSpans and therefore CharacterStyles, so this query reaches
        // them.
        Object[] spans = this.text.getSpans(0, this.text.length(), CharacterStyle.class);
        for (Object obj : spans) {
            if (obj instanceof Animatable) {
                ((Animatable) obj).attachView(view);
                ((Animatable) obj).start();
            }
        }
    }

    /**
     * Tag names match case-insensitively. Unlisted tags add nothing, though their text still
     * arrives through the content handler. br, hr and img are acted on only here, and body has no
     * end handling.
     */
    void startElement(String localName, Attributes atts) {
        if (localName.equalsIgnoreCase("a")) {
            startLink(this.text, atts);
        } else if (localName.equalsIgnoreCase("blink")) {
            openSpan(this.text, new BlinkTag());
        } else if (localName.equalsIgnoreCase("body")) {
            startBody(this.text, atts);
        } else if (localName.equalsIgnoreCase("div")) {
            startDiv(this.text, atts);
        } else if (localName.equalsIgnoreCase("font")) {
            startFont(this.text, atts);
        } else if (localName.equalsIgnoreCase("hr")) {
            startRule(this.text, atts);
        } else if (localName.equalsIgnoreCase("img")) {
            startImage(this.text, atts);
        } else if (localName.equalsIgnoreCase("marquee")) {
            startMarquee(this.text, atts);
        } else if (localName.equalsIgnoreCase("br")) {
            startLineBreak(this.text, atts);
        }
    }

    public int getBackgroundColor() {
        return this.backgroundColor;
    }

    /**
     * Each close handler expects the marker that its start handler placed. p is handled only here,
     * where it adds a newline.
     */
    void endElement(String localName) {
        if (localName.equalsIgnoreCase("a")) {
            endLink(this.text);
        } else if (localName.equalsIgnoreCase("blink")) {
            closeSpan(this.text, BlinkTag.class, new BlinkSpan(this.view));
        } else if (localName.equalsIgnoreCase("div")) {
            endDiv(this.text);
        } else if (localName.equalsIgnoreCase("font")) {
            endFont(this.text);
        } else if (localName.equalsIgnoreCase("marquee")) {
            endMarquee(this.text);
        } else if (localName.equalsIgnoreCase("p")) {
            endParagraph(this.text);
        }
    }
}
