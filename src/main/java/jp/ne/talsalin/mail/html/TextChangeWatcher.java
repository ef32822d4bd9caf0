/*
 * Feeds each text change into the editor's styler. Before the change, it passes the removal
 * (skipped while pasting); during it, an edit record with the old and new text; after it, the
 * changed range. Nothing reaches the styler while the editor is disabled.
 */
package jp.ne.talsalin.mail.html;

import android.text.Editable;
import android.text.TextWatcher;

/** Records text edits of a {@link RichTextEditor} in its formatter's undo history. */
class TextChangeWatcher implements TextWatcher {
    private final RichTextEditor editor;
    private CharSequence replaced;
    private int changeStart;
    private int changeEnd;

    TextChangeWatcher(RichTextEditor editor) {
        this.editor = editor;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Copied to a String here because s will already hold the new text when onTextChanged
        // runs.
        replaced = count > 0 ? s.subSequence(start, start + count).toString() : null;
        if (!editor.isDisabled() && !editor.isPasting()) {
            editor.styler.onTextRemoved(start, count, after);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        changeStart = start;
        changeEnd = start + count;
        if (!editor.isDisabled()) {
            CharSequence added = count > 0 ? s.subSequence(start, start + count).toString() : null;
            editor.styler.recordEdit(start, replaced, added);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The stored range is used only while it still fits inside the text.
        if (!editor.isDisabled() && changeEnd <= s.length()) {
            editor.styler.unsetAlignment(changeStart, changeEnd);
        }
    }
}
