/*
 * Holds the text and span records of the last cut or copy. clear empties both; isEmpty tests only
 * whether the text is null, so stored spans without text still count as empty.
 */
package jp.ne.talsalin.mail.html;

import java.util.HashSet;

/** Text and spans captured on the last cut or copy in a {@link RichTextEditor}. */
class EditorState {
    /**
     * SpanRecord keeps the default equals, so every added record is kept, even one identical to
     * another.
     */
    private final HashSet<SpanRecord> spans = new HashSet<SpanRecord>();
    private String text;

    static EditorState create() {
        return new EditorState();
    }

    void clear() {
        spans.clear();
        text = null;
    }

    void addSpan(int start, int end, Object span, int flags) {
        spans.add(new SpanRecord(start, end, span, flags));
    }

    void setText(String text) {
        this.text = text;
    }

    HashSet<SpanRecord> getSpans() {
        return spans;
    }

    String getText() {
        return text;
    }

    boolean isEmpty() {
        return text == null;
    }
}
