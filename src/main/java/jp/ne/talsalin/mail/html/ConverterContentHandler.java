/*
 * Turns SAX parse events into calls on a StyledTextConverter. Element starts and ends are passed
 * on by local name. Character data has its whitespace collapsed and is appended to the converter's
 * shared text builder. At document end, the alignment entries queued during parsing become real
 * spans. All other callbacks do nothing, and the handler keeps no state beyond the converter it
 * was given.
 */
package jp.ne.talsalin.mail.html;

import android.text.SpannableStringBuilder;

import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;

class ConverterContentHandler implements ContentHandler {
    final StyledTextConverter converter;

    ConverterContentHandler(StyledTextConverter converter) {
        this.converter = converter;
    }

    @Override // org.xml.sax.ContentHandler
    public void setDocumentLocator(Locator locator) {
    }

    @Override // org.xml.sax.ContentHandler
    public void startDocument() {
    }

    @Override // org.xml.sax.ContentHandler
    public void endDocument() {
        if (!this.converter.alignments.isEmpty()) {
            Iterator iterator = this.converter.alignments.iterator();
            while (iterator.hasNext()) {
                AlignmentEntry entry = (AlignmentEntry) iterator.next();
                // Flag 18 is Spanned.SPAN_INCLUSIVE_INCLUSIVE. The entries come from a HashSet, so
                // the order in which they are applied is unspecified. Clearing the set afterwards
                // keeps a later convert call from reapplying these ranges to its new builder.
                this.converter.text.setSpan(entry.span, entry.start, entry.end, 18);
            }
            this.converter.alignments.clear();
        }
    }

    @Override // org.xml.sax.ContentHandler
    public void startPrefixMapping(String prefix, String uri) {
    }

    @Override // org.xml.sax.ContentHandler
    public void endPrefixMapping(String prefix) {
    }

    @Override // org.xml.sax.ContentHandler
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        // Elements are dispatched by local name alone; the namespace URI and qualified name are
        // ignored.
        this.converter.startElement(localName, atts);
    }

    @Override // org.xml.sax.ContentHandler
    public void endElement(String uri, String localName, String qName) {
        this.converter.endElement(localName);
    }

    // collapses runs of spaces and newlines into a single space
    @Override // org.xml.sax.ContentHandler
    public void characters(char[] ch, int start, int length) {
        char c;
        StringBuilder page = new StringBuilder();
        SpannableStringBuilder spannableStringBuilder = this.converter.text;
        // Only ' ' and '\n' count as whitespace here. A run of them becomes one space, and none is
        // added right after an existing space or newline. Example: with a builder ending in "a",
        // the chunk "  b\n\nc" appends " b c".
        for (int i = 0; i < length; i++) {
            char c2 = ch[i + start];
            if (c2 == ' ' || c2 == '\n') {
                int tempLength = page.length();
                // At the start of a chunk, the previous character comes from the text already
                // built. An empty builder is treated as ending in a newline, so whitespace at the
                // very start of the text is dropped.
                if (tempLength == 0) {
                    int bufferLength = spannableStringBuilder.length();
                    if (bufferLength == 0) {
                        c = '\n';
                    } else {
                        c = spannableStringBuilder.charAt(bufferLength - 1);
                    }
                } else {
                    c = page.charAt(tempLength - 1);
                }
                if (!(c == ' ' || c == '\n')) {
                    page.append(' ');
                }
            } else {
                // The nbsp entity character becomes a plain space and is always kept, so it is
                // never collapsed.
                if (c2 == StyledTextConverter.schema.getEntity("nbsp")) {
                    c2 = ' ';
                }
                page.append(c2);
            }
        }
        spannableStringBuilder.append((CharSequence) page);
    }

    @Override // org.xml.sax.ContentHandler
    public void ignorableWhitespace(char[] ch, int start, int length) {
    }

    @Override // org.xml.sax.ContentHandler
    public void processingInstruction(String target, String data) {
    }

    @Override // org.xml.sax.ContentHandler
    public void skippedEntity(String name) {
    }
}
