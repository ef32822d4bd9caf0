/*
 * Converts an image attachment on a background thread. doInBackground passes its params to
 * runTask, which publishes whether the builder will compress so the UI thread can show a progress
 * dialog, then prepares the attachment. onPostExecute hands the result to handleResult, which runs
 * the parent's handling, dismisses the dialog if it is showing, and shows a toast with the
 * builder's error string when the result is null.
 */
package jp.ne.talsalin.mail.ui;

import android.app.ProgressDialog;
import android.widget.Toast;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.model.Attachment;

class ConvertAttachmentTask extends AttachmentLoadTask {

    final AttachmentEditor editor2;
    private ProgressDialog progressDialog;
    private int errorMessageId;

    ConvertAttachmentTask(AttachmentEditor a) {
        super(a);
        editor2 = a;
    }

    protected Attachment runTask(Object... params) {
        // params must hold the builder at index 0 and the source Attachment at index 1; other
        // types fail with ClassCastException.
        ImageAttachmentBuilder request = (ImageAttachmentBuilder) params[0];

        publishProgress(request.canCompress(false));

        setResult((Attachment) params[1]);

        Attachment result = request.prepareAttachment(false, false);

        if (result == null) {
            // Captured on the background thread so handleResult can show it on the UI thread after
            // a null result.
            errorMessageId = request.getErrorResId();
        }

        return result;
    }

    protected void showProgress(Boolean... values) {
        // The dialog is created only when the flag is true, so handleResult's null check covers
        // conversions that skipped it.
        if (values[0]) {
            progressDialog = ProgressDialog.show(editor2.activity, "",
                    editor2.activity.getString(R.string.converting), true);
        }
    }

    @Override
    protected void handleResult(Attachment result) {
        super.handleResult(result);

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (result == null) {
            Toast.makeText(editor2.activity, errorMessageId, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected Attachment doInBackground(Object... params) {
        return runTask(params);
    }

    @Override
    protected void onPostExecute(Attachment result) {
        handleResult(result);
    }

    @Override
    protected void onProgressUpdate(Boolean... values) {
        showProgress(values);
    }

}
