/*
 * Runs a message restore from the activity's backup file off the UI thread. Before starting, it
 * marks the restore as ongoing in the activity and in MailSettings. It also registers the
 * activity's stop receiver, takes a wake lock and shows a progress dialog. Afterwards it
 * unregisters the receiver, releases the wake lock and clears both ongoing flags. Nothing is
 * restored unless backupFile is an existing regular file.
 */
package jp.ne.talsalin.mail.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;

import jp.ne.talsalin.mail.restore.RestoreHelper;
import jp.ne.talsalin.mail.provider.MessageContract;
import jp.ne.talsalin.mail.settings.MailSettings;

class RestoreTask extends AsyncTask<Void, Void, String> {
  final PreferenceCommonActivity activity;
  RestoreTask(PreferenceCommonActivity activity) {
    this.activity = activity;
  }
  protected String doRestore(Void... params) {
    // Resetting at the start of each run keeps an earlier stop request from carrying into this
    // run.
    activity.stopRequested = false;
    if (activity.backupFile != null &&
        activity.backupFile.isFile()) {
      if (activity.supportsDirectRestore()) {
        RestoreHelper helper = new RestoreHelper(activity);
        // The last argument is true only when restoreSource is 0.
        helper.restore(new RestoreWriter(this), activity.backupFile,
            activity.restoreSource == 0 ? true : false);
      } else {
        // Without direct restore, the work goes to the content provider as an insert carrying the
        // source type and the file path.
        ContentValues values = new ContentValues(2);
        values.put("restore_type",
            activity.restoreSource);
        values.put("restore_file",
            activity.backupFile.toString());
        activity.getContentResolver().insert(
            MessageContract.restoreMessagesUri, values);
      }
    }
    return null;
  }
  protected void finishRestore(String result) {
    try {
      // Unregistering throws IllegalArgumentException when the receiver is not registered, so that
      // case is ignored.
      activity.unregisterReceiver(activity.stopReceiver);
    } catch (IllegalArgumentException ignore) {
    }
    activity.releaseWakeLock();
    activity.restoreInProgress = false;
    MailSettings settings = new MailSettings(activity);
    settings.setBackupRestoreOngoing(false);
  }
  @Override
  protected String doInBackground(Void... params) {
    return doRestore(params);
  }
  @Override
  protected void onPostExecute(String result) {
    finishRestore(result);
  }
  @Override
  protected void onPreExecute() {
    activity.restoreInProgress = true;
    MailSettings settings = new MailSettings(activity);
    settings.setBackupRestoreOngoing(true);
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
    filter.addAction("jp.ne.talsalin.mail.RESTORE_MESSAGES_PROCESS");
    filter.addAction("jp.ne.talsalin.mail.RESTORE_MESSAGES_START");
    filter.addAction("jp.ne.talsalin.mail.RESTORE_MESSAGES_FINISH");
    // The receiver is registered before the wake lock and dialog, and is unregistered in
    // finishRestore once the background work has ended.
    activity.registerReceiver(activity.stopReceiver, filter);
    activity.acquireWakeLock();
    Bundle args = new Bundle();
    args.putInt("progress_max", -1);
    activity.showDialog(14, args);
  }
}
