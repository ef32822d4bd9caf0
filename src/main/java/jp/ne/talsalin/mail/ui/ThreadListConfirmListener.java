/*
 * Dialog confirmation handler that shows dialog 13 and then starts deleting all messages;
 * ThreadListQueryHandler dismisses dialog 13 in onDeleteComplete.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class ThreadListConfirmListener implements DialogInterface.OnClickListener {
    final ThreadListActivity activity;

    ThreadListConfirmListener(ThreadListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showDialog(13);
        activity.deleteAllMessages();
    }
}
