package jp.ne.talsalin.mail.html;

import java.util.ArrayList;

/**
 * Keep the history of the applied styles on the text content. The history
 * entries will be used for reconstructing the rich texts in order to swap
 * between the states of the text body.
 *
 * <p>The history has either one entry of the text edit (replacement,
 * insertion, and deletion alike) or one or more entries of the span edits
 * (addition or removal).</p>
 *
 */
public class EditHistory {
	/**
	 * The editor that this history entry belongs to.
	 */
	RichTextEditor editor;

	/**
	 * Mode values as set here: 0 after reset, 1 for a text edit, 2 for span edits, 3 for pending
	 * text or spans added without a reset.
	 */
	private int mode;
	private int position;
	private CharSequence insertedText;
	private CharSequence removedText;

	private ArrayList spanEdits;

	public EditHistory(RichTextEditor e) {
		this.editor = e;
		reset();
	}

	private void applyEntries(boolean apply) {
		// Mode 1 carries only text, so span entries are skipped; modes 2 and 3 replay them.
		if (1 != mode) {
			for (SpanEdit edit : (ArrayList<SpanEdit>) spanEdits) {
				if (apply == edit.isApply()) {
					edit.applySpan();
				}
			}
		}
	}

	private void revertEntries(boolean apply) {
		if (1 != mode) {
			for (SpanEdit edit : (ArrayList<SpanEdit>) spanEdits) {
				if (apply == edit.isApply()) {
					edit.revertSpan();
				}
			}
		}
	}

	private void reset() {
		mode = 0;
		position = -1;
		insertedText = null;
		removedText = null;

		if (spanEdits == null) {
			// allocate new instance
			spanEdits = new ArrayList();
		} else {
			// no manipulation at the moment
			spanEdits.clear();
		}
	}

	public int getMode() {
		return mode;
	}

	public void setTextEdit(int position, CharSequence inserted, CharSequence removed) {
		reset();
		mode = 1;
		this.position = position;
		this.insertedText = inserted;
		this.removedText = removed;
	}

	public void addSpanEdit(Object span, int start, int end, int flags, boolean apply) {
		// reset() empties the list first, so after this call it holds just this one entry;
		// addPendingSpan appends instead.
		reset();
		mode = 2;
		spanEdits.add(new SpanEdit(this, span, start, end, flags, apply));
	}

	/**
	 * Undo the entry to go back to the previous stage of the text.
	 *
	 * @see #redo()
	 */
	public void undo() {
		/*
		 * Span entries that were applied are handled before the text is
		 * restored, the others after it.
		 */
		applyEntries(true);
		// Apply entries were removed before this step and removal entries are set after it, so
		// their recorded offsets refer to the restored text. Example: position 3, removed "ab",
		// inserted "xyz": undo replaces 3..5 with "xyz".
		if (2 != mode) {
			if ((insertedText != null) || (removedText != null)) {
				if (insertedText == null) {
					editor.getText().delete(position, position + removedText.length());
				} else if (removedText == null) {
					editor.getText().insert(position, insertedText);
				} else {
					editor.getText().replace(position, position + removedText.length(), insertedText);
				}
			}
		}
		applyEntries(false);
	}

	/**
	 * No reset here, so spans gathered by addPendingSpan stay with the pending text.
	 */
	public void setPendingText(int position, CharSequence inserted, CharSequence removed) {
		mode = 3;
		this.position = position;
		this.insertedText = inserted;
		this.removedText = removed;
	}

	public void addPendingSpan(Object span, int start, int end, int flags, boolean apply) {
		mode = 3;
		spanEdits.add(new SpanEdit(this, span, start, end, flags, apply));
	}

    /**
     * Redo the history and update the text content back to the status before
     * the last undo transaction.
     *
     * @see #undo()
     */
    public void redo() {
        // Mirror of undo in reverse order. With the same example, redo replaces 3..6 with "ab".
        revertEntries(false);
        if(2 != mode) {
            if((insertedText != null) || (removedText != null)) {
                if(insertedText == null) {
                    editor.getText().insert(position, removedText);
                } else if(removedText == null) {
                    editor.getText().delete(position, position + insertedText.length());
                } else {
                    editor.getText().replace(position, position + insertedText.length(), removedText);
                }
            }
        }
        revertEntries(true);
    }

}
