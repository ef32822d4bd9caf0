package jp.ne.talsalin.mail.ui;

import android.app.ProgressDialog;

import jp.ne.talsalin.mail.util.MessageUtil;

/**
 * Method to wait for when the server mail operation
 */
class ServerMailProgressRunnable implements Runnable {
    final BaseServerMailOperateListActivity activity;

    ServerMailProgressRunnable(BaseServerMailOperateListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Reads deleteCursor. -1 only removes progress dialog 3.
        final int status =
            activity.getFirstColumnInt(activity.deleteCursor);
        if (status != -1) {
            if (MessageUtil.isFinishedStatus(status)) {
                // close the progress when arriving the sent status
                activity.removeDialog(3);
                // Status 6 shows dialog 7 and status 4 shows nothing. Status 2 shows dialog 4 and
                // any other status shows dialog 5. End action 5 is always sent.
                if (status == 6) {
                    activity.showDialog(7);
                } else {
                    if (status != 4) {
                        activity.showDialog(
                                status == 2
                                ? 4
                                        : 5);
                    }
                }
                activity.sendEndServiceAction(5);
            } else {
                // when not closed progress, but the dialog is not opened
                // reopen the progress dialog
                if (activity.deleteDialogRef == null
                        || activity.deleteDialogRef.get() == null
                        || !((ProgressDialog) activity.deleteDialogRef.get()).isShowing()) {
                    activity.showDialog(3);
                }
            }
        } else {
            // if no information is obtained from MailService,
            // hide the progress dialog
            activity.removeDialog(3);
        }
    }
}
