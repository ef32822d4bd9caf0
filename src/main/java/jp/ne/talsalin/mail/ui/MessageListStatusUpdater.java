/*
 * Reads the status of the first row. While it is neither -1 nor finished, dialog 13 is shown.
 * Otherwise dialog 13 is closed, status 3 also shows dialog 14, and any status other than -1 ends
 * the server delete.
 */
package jp.ne.talsalin.mail.ui;

import android.app.ProgressDialog;

import jp.ne.talsalin.mail.util.MessageUtil;

/**
 * Shows or closes the delete progress while the server mails are deleted.
 */
class MessageListStatusUpdater implements Runnable {
    final MessageListActivity activity;

    MessageListStatusUpdater(MessageListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        int status = activity.firstRowType();
        if (status != -1 && !MessageUtil.isFinishedStatus(status)) {
            // Shows dialog 13 only when no progress dialog is held or the held one is not showing,
            // so repeated runs do not show it again while it is up.
            if (activity.progressDialogRef == null
                    || activity.progressDialogRef.get() == null
                    || !((ProgressDialog) activity.progressDialogRef.get()).isShowing()) {
                activity.showDialog(13);
            }
        } else {
            activity.removeDialog(13);
            if (status == 3) {
                activity.showDialog(14);
            }
            if (status != -1) {
                MessageUtil.endDeleteServerMails(activity.getApplicationContext());
            }
        }
    }
}
