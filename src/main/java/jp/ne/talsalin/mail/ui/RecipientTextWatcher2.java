/*
 * After each edit, copies the row's whole text into its RecipientItem, but only while
 * item.isBusy() is true. The before-change and during-change callbacks do nothing.
 */
package jp.ne.talsalin.mail.ui;

import android.text.Editable;
import android.text.TextWatcher;

/** Keeps the text of a recipient row being edited in its {@link RecipientItem}. */
class RecipientTextWatcher2 implements TextWatcher {
    final RecipientsListEditor editor;
    final RecipientItem item;

    RecipientTextWatcher2(RecipientsListEditor editor, RecipientItem item) {
        this.editor = editor;
        this.item = item;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each copy carries the full current text, so typing a and then b sets a and then ab.
        if (item.isBusy()) {
            item.setText(s.toString());
        }
    }
}
