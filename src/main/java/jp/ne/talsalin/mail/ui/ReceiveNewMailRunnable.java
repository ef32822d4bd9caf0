package jp.ne.talsalin.mail.ui;

import android.app.Dialog;
import android.widget.Toast;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.util.MessageUtil;

/**
 * Display method of the popup to wait for the new mail arrival.
 */
class ReceiveNewMailRunnable implements Runnable {
    final BaseMailOperateListActivity activity;

    ReceiveNewMailRunnable(BaseMailOperateListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // -1 is treated as no information from MailService and only removes dialog 9.
        final int status = activity.getFirstColumnInt(activity.cursor);
        if (status != -1) {
            // Every finished status removes dialog 9 and shows a result, and then end action 1 is
            // always sent.
            if (MessageUtil.isFinishedStatus(status)) {
                // close the dialog when arriving the sent status
                activity.removeDialog(9);
                if (status == 2) {
                    // clear the saved new mail flag
                    MessageUtil.saveHasNewMail(activity.getApplicationContext(), false);
                    activity.showNewMailNotice(activity.cursor);
                } else if (status == 6) {
                    activity.showDialog(7);
                } else {
                    // Status 4 shows the canceled text and any other finished status shows the
                    // failed text. 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(activity.getApplicationContext(),
                            status == 4
                            ? R.string.toast_receive_new_mail_canceled
                                    : R.string.toast_receive_new_mail_failed, 0).show();
                }
                activity.sendEndServiceAction(1);
            } else {
                // when not closed progress, but the dialog is not opened
                // reopen the progress dialog
                if (activity.dialogRef == null || activity.dialogRef.get() == null
                        || !((Dialog) activity.dialogRef.get()).isShowing()) {
                    activity.showDialog(9);
                }
            }
        } else {
            // if no information is obtained from MailService,
            // hide the progress dialog
            activity.removeDialog(9);
        }
    }
}
