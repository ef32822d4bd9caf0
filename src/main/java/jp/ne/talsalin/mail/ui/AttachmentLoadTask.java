/*
 * Base for background attachment loads. A subclass produces the added attachment and may store a
 * second attachment through setResult. On the UI thread, a non-null added attachment is passed
 * together with that stored one to the editor's handleAddResult.
 */
package jp.ne.talsalin.mail.ui;

import android.os.AsyncTask;

import jp.ne.talsalin.mail.model.Attachment;

/**
 *
 * [機 能 説 明] 添付ファイル読み込み用非同期処理
 *
 */
abstract class AttachmentLoadTask extends AsyncTask<Object, Boolean, Attachment> {

    final AttachmentEditor editor;
    private Attachment result;

    AttachmentLoadTask(AttachmentEditor editor) {
        this.editor = editor;
    }

    protected void setResult(Attachment result) {
        this.result = result;
    }

    protected void handleResult(Attachment added) {
        if (added != null) {
            editor.handleAddResult(added, result);
        }
    }

    @Override
    protected void onPostExecute(Attachment added) {
        handleResult(added);
    }

}
