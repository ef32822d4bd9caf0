package jp.ne.talsalin.mail.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A cleared sender field is no longer the contact picked from the address book.
 */
class SenderTextWatcher implements TextWatcher {
    final RuleListActivity activity;

    SenderTextWatcher(RuleListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only clearing the field resets the flag. Typing text never sets it back to true.
        if (s.length() == 0) {
            activity.senderSelected = false;
        }
    }
}
