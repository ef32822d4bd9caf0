/*
 * Moves messages into the folder chosen in the owning activity on a background thread, reading
 * every input from that activity's fields. onPreExecute shows dialog 0, and doInBackground
 * delegates to moveMessages. onPostExecute passes the count to onMoveDone, which removes that
 * dialog, reports the count and finishes the activity with RESULT_OK. selectedId and either the
 * spam flag with its senders or messageIds must be set before execute.
 */
package jp.ne.talsalin.mail.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.ArrayList;

import jp.ne.talsalin.mail.util.MessageUtil;

class FolderMoveTask extends AsyncTask {

    final ListUserFolderDialogActivity activity;

    FolderMoveTask(ListUserFolderDialogActivity activity) {
        this.activity = activity;
    }

    /**
     * Moves the selected messages to the selected destination folder.
     * 
     * @param params no parameters are expected to be passed to this method, it
     *        is present to fulfill the AsyncTask interface contract
     */
    protected Integer moveMessages(Void... params) {
        int mailCount = 0;
        // In spam mode the count is the number of entries returned by
        // collectSpamMessagesFromSenders, and those entries are moved with their threads.
        // Otherwise the count is the length of messageIds.
        if (this.activity.moveSpamMessage) {
            ArrayList folders = this.activity.collectSpamMessagesFromSenders();
            mailCount = folders.size();
            MessageUtil.moveMessagesToFolderAndThread(activity.getApplicationContext(),
                this.activity.selectedId, folders);
        }
        else {
            mailCount = this.activity.messageIds.length;
            MessageUtil.moveMessagesToFolder(activity.getApplicationContext(),
                this.activity.selectedId, MessageUtil
                    .toLongArrayList(this.activity.messageIds));
        }
        return mailCount;
    }

    protected void onMoveDone(Integer mailCount) {
        this.activity.removeDialog(0);
        this.activity
            .showMoveResult(this.activity.selectedId, mailCount.intValue());

        // Create response intent
        Intent intent = new Intent();
        // The result extras tell the caller to clear its check marks and which mode and
        // destination folder were used.
        intent.putExtra("clear_check_status", true);
        intent.putExtra("move_spam_message",
            this.activity.moveSpamMessage);
        intent.putExtra("folderId", this.activity.selectedId);
        this.activity.setResult(Activity.RESULT_OK, intent);
        this.activity.finish();
    }

    @Override
    protected Object doInBackground(Object... params) {
        return moveMessages((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        onMoveDone((Integer) result);
    }

    @Override
    protected void onPreExecute() {
        // Show the progress dialog
        this.activity.showDialog(0);
    }

}
