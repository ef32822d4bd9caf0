/*
 * Dialog confirmation handler that shows dialog 13 and then deletes the thread whose id the
 * activity holds in selectedThreadId when clicked.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class ThreadListDeleteListener implements DialogInterface.OnClickListener {
    final ThreadListActivity activity;

    ThreadListDeleteListener(ThreadListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showDialog(13);
        activity.deleteThread(activity.selectedThreadId);
    }
}
