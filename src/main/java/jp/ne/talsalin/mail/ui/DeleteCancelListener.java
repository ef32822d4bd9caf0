/*
 * Dialog button handler that, whichever button was pressed, tells the server mail list activity to
 * call off deleting its server mails.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

/**
 * Cancels deleting the server mails.
 */
class DeleteCancelListener implements DialogInterface.OnClickListener {
    final BaseServerMailOperateListActivity activity;

    DeleteCancelListener(BaseServerMailOperateListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.cancelDeleteServerMails();
    }
}
