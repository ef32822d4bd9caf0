/*
 * Sends a view click to onActionClicked on the ViewMessageActivity it was built with, and ignores
 * the clicked view.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;

class ActionClickListener implements View.OnClickListener {
    ActionClickListener(ViewMessageActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        activity.onActionClicked();
    }

    final ViewMessageActivity activity;
}
