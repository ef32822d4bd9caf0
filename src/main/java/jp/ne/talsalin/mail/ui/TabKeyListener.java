/*
 * Treats a center or Enter key release on a phonetic tab like a click: the activity handles the
 * tab, which is then marked selected.
 */
package jp.ne.talsalin.mail.ui;

import android.view.KeyEvent;
import android.view.View;

class TabKeyListener implements View.OnKeyListener {
    final SelectRecipientTabsActivity activity;

    TabKeyListener(SelectRecipientTabsActivity activity) {
        this.activity = activity;
    }

    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP
            && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
            || keyCode == KeyEvent.KEYCODE_ENTER)) {
            activity.onPhoneticTabClicked(v);
            v.setSelected(true);
        }
        // Returning false leaves the key event to the view's normal handling.
        return false;
    }
}
