package jp.ne.talsalin.mail.html;

/**
 * One recorded span operation; applySpan steps it back and revertSpan replays it.
 */
class SpanEdit {
	final EditHistory owner;
	/**
	 * The span object.
	 */
	private Object span;
	/**
	 * The position to start applying the span.
	 */
	private int start;
	/**
	 * The position to end the span.
	 */
	private int end;
	/**
	 * Span flags to use for the span.
	 */
	private int flags;
	/**
	 * If the operation is to apply the span to the text, set the flag to
	 * {@code true}. It the operation is to remove the span from the text, then
	 * the flag should be set to {@code false}.
	 */
	private boolean apply;

	/**
	 * The span instance itself is kept, because removeSpan acts on the exact object that was set.
	 */
	public SpanEdit(EditHistory owner, Object span, int start, int end, int flags, boolean apply) {
		this.owner = owner;
		this.span = span;
		this.start = start;
		this.end = end;
		this.flags = flags;
		this.apply = apply;
	}

	/**
	 * Undo the span operation: remove an applied span, or set a removed span
	 * again.
	 *
	 * @see android.text.Spannable#setSpan(Object, int, int, int)
	 */
	public void applySpan() {
		if (this.apply) {
			owner.editor.getText().removeSpan(span);
		} else {
			// start and end must still lie within the text here, or setSpan throws.
			owner.editor.getText().setSpan(span, start, end, flags);
		}
	}

	/**
	 * Redo the span operation.
	 */
	public void revertSpan() {
		if (this.apply) {
			owner.editor.getText().setSpan(span, start, end, flags);
		} else {
			owner.editor.getText().removeSpan(span);
		}
	}

	/**
	 * Returns the type of the operation.
	 *
	 * @return {@code true} if the operation is to apply the span, {@code false}
	 *         if the operation is to remove the span.
	 */
	public boolean isApply() {
		return apply;
	}
}
