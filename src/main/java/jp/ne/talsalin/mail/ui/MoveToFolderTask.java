/*
 * Moves the selected messages to a folder off the UI thread while a progress dialog is shown for
 * the owning activity. onPreExecute stores that dialog in the activity's moveProgressDialog field,
 * and doInBackground performs the move. onPostExecute records the folder on the activity,
 * dismisses the dialog, sets an OK result carrying the folder id and message count, and calls
 * closeDialog.
 */
package jp.ne.talsalin.mail.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.ArrayList;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.util.MessageUtil;

/**
 * [機 能  説 明] フォルダ移動用の非同期処理
 * 
 */
class MoveToFolderTask extends AsyncTask {

    final CreateFolderDialogAcitvity activity;

    private Context context;
    private long folderId;
    private ArrayList messageIds;
    private int messageCount;

    /**
     * コンストラクタ
     * 
     * @param activity
     * @param context
     * @param targetFolderId
     * @param selectedMessageList
     */
    public MoveToFolderTask(CreateFolderDialogAcitvity activity, Context context, long targetFolderId, ArrayList selectedMessageList) {
        this.activity = activity;
        this.context = context;
        this.folderId = targetFolderId;
        this.messageIds = selectedMessageList;
        // The count is taken at construction, so the result reports how many messages were
        // selected when the task was created, even if the list changes later.
        this.messageCount = this.messageIds.size();
    }

    /**
     * 移動先のフォルダへメッセージを移動
     * 
     * @param args
     * @return null
     */
    protected Void moveMessages(Void... args) {
        MessageUtil.moveMessagesToFolder(context, folderId, messageIds);
        return null;
    }

    /**
     * 移動完了時処理
     * 
     * @param result
     */
    protected void onMoveFinished(Void result) {
        // 選択されたフォルダIDをセット
        activity.setResultFolderId(folderId);
        activity.moveProgressDialog.dismiss();
        Intent intent = new Intent();
        intent.putExtra("folder_id", folderId);
        intent.putExtra("message_number", messageCount);
        // フォルダIDを設定
        activity.setResult(Activity.RESULT_OK, intent);
        activity.closeDialog();
    }

    /**
     * @see android.os.AsyncTask#doInBackground(Object[])
     */
    @Override
    protected Object doInBackground(Object[] params) {
        return moveMessages();
    }

    /**
     * @see android.os.AsyncTask#onPostExecute(Object)
     */
    @Override
    protected void onPostExecute(Object result) {
        onMoveFinished((Void)result);
    }

    /**
     * @see android.os.AsyncTask#onPreExecute()
     */
    @Override
    protected void onPreExecute() {
        String progressMsg = context.getString(R.string.message_move_wait);
        // Creates an indeterminate dialog with an empty title. It must exist before the background
        // step because onMoveFinished dismisses it.
        activity.moveProgressDialog = ProgressDialog.show(context, "", progressMsg, true);
    }

}
