/*
 * Hands the index of the clicked sort dialog item straight to the message list as its sort mode,
 * then dismisses the dialog.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

/**
 * Applies the sort order chosen in the sort dialog.
 */
class ConfirmDialogClickListener implements DialogInterface.OnClickListener {
    final MessageListActivity activity;

    ConfirmDialogClickListener(MessageListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.setSortModeInternal(which);
        dialog.dismiss();
    }
}
