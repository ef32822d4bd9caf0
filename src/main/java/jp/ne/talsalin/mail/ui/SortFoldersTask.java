/*
 * Runs the folder sort in the background while a progress dialog is shown. doInBackground walks
 * every message the rule query returns for folderId -1, rebuilds each one as a MailMessage with
 * its sender, and lets resolveFolder pick a folder. Only the messages whose folder changed are
 * written back. The dialog is shown in onPreExecute and dismissed in onPostExecute, both on the
 * main thread.
 */
package jp.ne.talsalin.mail.ui;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import jp.ne.talsalin.mail.model.ContactInfo;
import jp.ne.talsalin.mail.model.MailMessage;
import jp.ne.talsalin.mail.provider.MessageContract;

/**
 * Moves the inbox messages into folders by the rules, or into the spam folder.
 */
class SortFoldersTask extends AsyncTask<Void, Void, Void> {
    final PreferenceCommonActivity activity;

    private final Context context;

    private final ProgressDialog progressDialog;

    SortFoldersTask(Context context, PreferenceCommonActivity activity,
            ProgressDialog progressDialog) {
        this.context = context;
        this.activity = activity;
        this.progressDialog = progressDialog;
    }

    @Override
    protected void onPreExecute() {
        progressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(MessageContract.messageListForRuleUri,
                MessageContract.threadSummaryColumns, "folderId = -1", null,
                null);
        // A null cursor ends the task with nothing moved, and onPostExecute still dismisses the
        // dialog.
        if (cursor == null) {
            return null;
        }
        try {
            while (cursor.moveToNext()) {
                MailMessage message = new MailMessage();
                message.loadFromCursor(cursor);
                ContactInfo from = new ContactInfo();
                // Column 2 of the summary row is read as the sender address and attached as from,
                // which has to happen before resolveFolder runs.
                from.type = 0;
                from.setAddress(cursor.getString(2));
                message.from = from;
                message.resolveFolder(context);
                // A folder id still -1 means the message stays, so no update is written; otherwise
                // folderId, threadId and flagRead are updated together on that message's Uri.
                if (message.folderId != -1L) {
                    ContentValues values = new ContentValues(3);
                    values.put("folderId", message.folderId);
                    values.put("threadId", message.threadId);
                    // The boolean read is stored as 1 or 0.
                    values.put("flagRead", message.read ? 1 : 0);
                    resolver.update(ContentUris.withAppendedId(
                            MessageContract.messageUri, message.id), values,
                            null, null);
                }
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        progressDialog.dismiss();
    }
}
