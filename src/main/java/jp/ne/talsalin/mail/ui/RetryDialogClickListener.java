/*
 * Dialog button handler that forwards any click to the list activity's confirmDeleteSelected with
 * false, without checking which button was pressed.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

/**
 * Deletes the selected messages on this device only.
 */
class RetryDialogClickListener implements DialogInterface.OnClickListener {
    final MessageListActivity activity;

    RetryDialogClickListener(MessageListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.confirmDeleteSelected(false);
    }
}
