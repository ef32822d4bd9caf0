package jp.ne.talsalin.mail.html;

/** One span captured from the editor: offsets relative to the captured text. */
class SpanRecord {
    final int start;
    final int end;
    final Object span;
    final int flags;

    /**
     * No equals override, so EditorState's HashSet never merges two records.
     */
    SpanRecord(int start, int end, Object span, int flags) {
        this.start = start;
        this.end = end;
        this.span = span;
        this.flags = flags;
    }
}
