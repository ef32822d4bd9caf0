/*
 * Runnable that matches dialog 4100 to the activity's task state. While the task runs, it shows
 * the dialog unless a referenced one is already showing. Once the task stops, it removes the
 * dialog and shows dialog 4101 when the status is 3. It also calls endDeleteServerMails for any
 * status other than -1.
 */
package jp.ne.talsalin.mail.ui;

import android.app.ProgressDialog;

import jp.ne.talsalin.mail.util.MessageUtil;

class ProgressDialogUpdater implements Runnable {
    final ThreadMessageListActivity activity;

    ProgressDialogUpdater(ThreadMessageListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.isTaskRunning()) {
            if (activity.progressDialogRef == null
                    || activity.progressDialogRef.get() == null
                    || !((ProgressDialog) activity.progressDialogRef.get()).isShowing()) {
                activity.showDialog(4100);
            }
        } else {
            activity.removeDialog(4100);
            int sendState = activity.getTaskStatus();
            if (sendState == 3) {
                activity.showDialog(4101);
            }
            if (sendState != -1) {
                MessageUtil.endDeleteServerMails(activity.getApplicationContext());
            }
        }
    }
}
