/*
 * Recipient field with contact suggestions that turns typed text into recipients. Pressing the
 * editor action or calling commit runs commitText, which trims the text and, if anything is left,
 * clears the field and hands the text to the callback's addRecipient. Every text change, clearing
 * included, is also reported through onRecipientTextChanged. setMessageType switches the
 * suggestions between phone numbers only and the other mode.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.TextView;

/**
 * Recipient input with contact suggestions; a finished entry is handed to the
 * {@link RecipientEditCallback} and the field is cleared.
 */
public class EditRecipientsEditor extends RecipientsEditor {
    private RecipientEditCallback callback;
    private final RecipientFilterAdapter adapter;

    public EditRecipientsEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new RecipientFilterAdapter(context);
        setAdapter(adapter);
        setFilters(new InputFilter[] { new RecipientInputFilter(this) });
        setOnItemClickListener(new RecipientSuggestionClickListener(this));
        setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                commitText();
                // Returning false leaves the editor action to its default handling after the
                // commit.
                return false;
            }
        });
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (callback != null) {
                    callback.onRecipientTextChanged(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setOnCommitListener(RecipientEditCallback callback) {
        this.callback = callback;
    }

    /** SMS (2) suggests phone numbers only. */
    public void setMessageType(int messageType) {
        // Only type 2 selects filter mode 2; every other type, including unknown ones, falls back
        // to mode 1.
        adapter.setFilterMode(messageType == 2 ? 2 : 1);
    }

    void notifyCommit(CharSequence text) {
        // Clearing comes first, so the callback gets onRecipientTextChanged with empty text before
        // addRecipient receives the saved entry.
        setText("");
        if (callback != null) {
            callback.addRecipient(text);
        }
    }

    public void commitText() {
        // Trimming drops entries that are only whitespace: "  a@b " commits as "a@b", and "   "
        // commits nothing.
        CharSequence text = getText().toString().trim();
        if (text.length() > 0) {
            notifyCommit(text);
        }
    }

    public void commit() {
        commitText();
    }
}
