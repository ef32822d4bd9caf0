/*
 * Text watcher that passes each change of the search text to the people adapter as its filter
 * constraint.
 */
package jp.ne.talsalin.mail.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Filters the contact list by the search text while the search tab is selected.
 */
class SearchTextWatcher implements TextWatcher {
    final SelectRecipientTabsActivity activity;

    SearchTextWatcher(SelectRecipientTabsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The text is applied only while phoneticSelected is 0; for any other value the typed text
        // is ignored and the adapter keeps its previous constraint.
        if (activity.phoneticSelected == 0) {
            activity.peopleAdapter.setConstraint(s);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
