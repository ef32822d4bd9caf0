/*
 * Runs a backup off the UI thread. onPreExecute raises the shared in-progress flags, takes a wake
 * lock and shows progress dialog 13. doInBackground writes a header and then every stored message
 * into a timestamped .mbk.parts file. onPostExecute lowers the flags, calls renamePartFile and
 * shows the result text in alert 12. All state lives in fields of the owning activity, so
 * partFile, stopRequested and the dialog are shared with it; setting stopRequested ends the loop
 * and makes the run count as failed.
 */
package jp.ne.talsalin.mail.ui;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.model.MailMessage;
import jp.ne.talsalin.mail.provider.MessageContract;
import jp.ne.talsalin.mail.settings.MailSettings;
import jp.ne.talsalin.mail.util.MessageUtil;

/**
 * Writes the settings, folders, rules, recent recipients and all messages to a
 * .mbk file (first as .mbk.parts, renamed when complete).
 */
class BackupTask extends AsyncTask<Void, Integer, String> {
    final PreferenceCommonActivity activity;

    BackupTask(PreferenceCommonActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        activity.restoreInProgress = true;
        new MailSettings(activity).setBackupRestoreOngoing(true);
        activity.acquireWakeLock();
        activity.restoreMode = 0;
        activity.stopRequested = false;
        Bundle args = new Bundle();
        // The maximum starts at -1 and is replaced once the cursor has been counted.
        args.putInt("progress_max", -1);
        activity.showDialog(13, args);
    }

    @Override
    protected String doInBackground(Void... params) {
        // Fails before touching any file when storage is short, with the two messages on separate
        // lines.
        if (activity.isStorageInsufficient()) {
            return activity.getString(R.string.phone_storage_fill) + "\n"
                    + activity.getString(R.string.internal_backup_finish_failed);
        }
        Cursor cursor = activity.getContentResolver().query(
                MessageContract.messageUri, MessageContract.idColumns, null,
                null, null);
        if (cursor == null) {
            return activity.getString(R.string.internal_backup_finish_failed);
        }
        File backupDir = activity.getLegacyBackupDir();
        backupDir.mkdirs();
        // The file name is the start time as 14 digits from year to second; the US locale keeps
        // the digits ASCII.
        String name = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
                .format(new Date());
        activity.partFile = new File(backupDir, name + ".mbk.parts");
        boolean completed = false;
        Writer writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(activity.partFile), "UTF-8"));
            // This single-value publish sets the dialog maximum; each later empty publish advances
            // it by one, even for an id whose message cannot be loaded.
            int count = cursor.getCount();
            publishProgress(count);
            writer.write(activity.buildBackupText(count));
            while (!activity.stopRequested && cursor.moveToNext()) {
                MailMessage message = MailMessage.load(activity,
                        cursor.getLong(0));
                if (message != null) {
                    message.loadAttachments(activity);
                    MessageUtil.writeMessage(activity, message, writer);
                }
                publishProgress();
            }
            writer.flush();
            // A stop request that ends the loop early leaves completed false even though no write
            // failed.
            completed = !activity.stopRequested;
        } catch (IOException e) {
            completed = false;
        } finally {
            // Both are closed on every path; closeQuietly accepts the null writer left when
            // opening the file fails.
            cursor.close();
            org.apache.commons.io.IOUtils.closeQuietly(writer);
        }
        // An incomplete run deletes the partial file and clears partFile, so onPostExecute has
        // nothing to rename.
        if (!completed) {
            activity.partFile.delete();
            activity.partFile = null;
            return activity.getString(R.string.internal_backup_finish_failed);
        }
        return activity.getString(R.string.internal_backup_finish_success);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // publishProgress(count) arrives with one value and publishProgress() with none.
        if (values.length > 0) {
            Bundle args = new Bundle();
            args.putInt("progress_max", values[0]);
            activity.showDialog(13, args);
        } else {
            activity.incrementProgress();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs after success and failure alike; after a failure partFile is already null here.
        activity.renamePartFile();
        activity.partFile = null;
        activity.releaseWakeLock();
        activity.restoreInProgress = false;
        new MailSettings(activity).setBackupRestoreOngoing(false);
        activity.showAlertDialog(12, result);
    }
}
