/*
 * Checks on a worker thread which mail transaction is pending, then on the UI thread either shows
 * alert 21 with a message for that kind of transaction or calls the activity's startRestore.
 */
package jp.ne.talsalin.mail.ui;

import android.os.AsyncTask;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.util.MessageUtil;

/**
 * Back from the airplane mode settings: restores unless mail is still being
 * sent or received (as startBackup checks).
 */
class InternalBackupRestoreTask extends AsyncTask<Void, Void, Integer> {
    final PreferenceCommonActivity activity;

    InternalBackupRestoreTask(PreferenceCommonActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return MessageUtil.getPendingTransactionType(activity);
    }

    @Override
    protected void onPostExecute(Integer pendingType) {
        // Type 1 shows the auto-receiving alert and type 2 the sending alert. Any other value,
        // including 0, lets the restore start.
        if (pendingType == 1) {
            activity.showAlertDialog(21,
                    activity.getString(R.string.alert_auto_receiving_message));
        } else if (pendingType == 2) {
            activity.showAlertDialog(21,
                    activity.getString(R.string.sending_message));
        } else {
            activity.startRestore();
        }
    }
}
