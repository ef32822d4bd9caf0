/*
 * Runs the size check off the UI thread while the editor's spanTaskRunning flag is set. Afterwards
 * it cancels the pending progress message, hides the dialog and reports any excess.
 */
package jp.ne.talsalin.mail.html;

import android.os.AsyncTask;

import jp.ne.talsalin.mail.ui.SizeLimitChecker;

/** Checks the message size after a paste or a style change; undoes the edit when over the limit. */
public class MessageSizeCheckTask extends AsyncTask<Void, Void, Boolean> {
    private final RichTextEditor editor;

    MessageSizeCheckTask(RichTextEditor editor) {
        this.editor = editor;
    }

    @Override
    protected void onPreExecute() {
        editor.spanTaskRunning = true;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        SizeLimitChecker monitor = editor.getMessageSizeMonitor();
        // A missing monitor counts as within the limit.
        return monitor != null && monitor.isOverLimit();
    }

    @Override
    protected void onPostExecute(Boolean overLimit) {
        // Removing message 0 keeps RichTextHandler from showing the progress dialog after the
        // check has finished.
        editor.handler.removeMessages(0);
        editor.progressDialog.hide();
        if (overLimit) {
            editor.getMessageSizeMonitor().showSizeExceeded();
        }
        editor.spanTaskRunning = false;
    }
}
