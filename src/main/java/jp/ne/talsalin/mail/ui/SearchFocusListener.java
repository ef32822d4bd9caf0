/*
 * Hides the soft keyboard when the watched view loses focus, using the window token of the
 * activity's search text field. Gaining focus does nothing.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class SearchFocusListener implements View.OnFocusChangeListener {
    final SelectRecipientTabsActivity activity;

    SearchFocusListener(SelectRecipientTabsActivity activity) {
        this.activity = activity;
    }

    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.searchText
                    .getWindowToken(), 0);
        }
    }
}
