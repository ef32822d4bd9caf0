package jp.ne.talsalin.mail.ui;

import android.app.Dialog;
import android.widget.Toast;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.util.MessageUtil;

/**
 * Display method of the popup to wait for the new server mail arrival.
 */
class ReceiveServerMailRunnable implements Runnable {
    final BaseServerMailOperateListActivity activity;

    ReceiveServerMailRunnable(BaseServerMailOperateListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Same flow as the new mail runnable but on retrieveCursor, dialog 1 and end action 2.
        final int status =
            activity.getFirstColumnInt(activity.retrieveCursor);
        if (status != -1) {
            if (MessageUtil.isFinishedStatus(status)) {
                // close the dialog when arriving the sent status
                activity.removeDialog(1);
                if (status == 2) {
                    // clear the saved new mail flag
                    MessageUtil.saveHasNewMail(activity.getApplicationContext(), false);
                    activity.showNewMailNotice(activity.retrieveCursor);
                } else if (status == 6) {
                    activity.showDialog(7);
                } else {
                    // The mapping is the reverse of the new mail runnable: status 3 shows the
                    // failed text and every other status shows the canceled text.
                    Toast.makeText(activity.getApplicationContext(),
                            status == 3
                            ? R.string.toast_receive_server_mail_failed
                                    : R.string.toast_receive_server_mail_canceled, 0).show();
                }
                activity.sendEndServiceAction(2);
            } else {
                // when not closed progress, but the dialog is not opened
                // reopen the progress dialog
                if (activity.downloadDialogRef == null
                        || activity.downloadDialogRef.get() == null
                        || !((Dialog) activity.downloadDialogRef.get()).isShowing()) {
                    activity.showDialog(1);
                }
            }
        } else {
            // if no information is obtained from MailService,
            // hide the progress dialog
            activity.removeDialog(1);
        }
    }
}
