/*
 * Dialog button handler that calls deleteAllServerMails on the activity for any button it is bound
 * to, since which is not checked.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

/**
 * Starts deleting all server mails once confirmed.
 */
class ServerMailDeleteConfirmListener implements DialogInterface.OnClickListener {
    final BaseServerMailOperateListActivity activity;

    ServerMailDeleteConfirmListener(BaseServerMailOperateListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.deleteAllServerMails();
    }
}
