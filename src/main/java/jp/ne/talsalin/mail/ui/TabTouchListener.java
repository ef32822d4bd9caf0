/*
 * Touch version of TabKeyListener: on finger lift, the activity handles the phonetic tab and the
 * view is marked selected.
 */
package jp.ne.talsalin.mail.ui;

import android.view.MotionEvent;
import android.view.View;

class TabTouchListener implements View.OnTouchListener {
    final SelectRecipientTabsActivity activity;

    TabTouchListener(SelectRecipientTabsActivity activity) {
        this.activity = activity;
    }

    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            this.activity.onPhoneticTabClicked(view);
            view.setSelected(true);
        }
        // Returns false so the view still processes the touch itself.
        return false;
    }
}
