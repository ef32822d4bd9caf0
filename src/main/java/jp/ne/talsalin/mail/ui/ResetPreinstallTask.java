/*
 * Shows the given progress dialog on the UI thread, runs PreinstallUtil.resetPreinstall on a
 * worker thread, and then dismisses the dialog when that call returns.
 */
package jp.ne.talsalin.mail.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import jp.ne.talsalin.mail.util.PreinstallUtil;

class ResetPreinstallTask extends AsyncTask<Void, Void, Void> {
    final PreferenceCommonActivity activity;

    private final ProgressDialog progressDialog;

    ResetPreinstallTask(PreferenceCommonActivity activity,
            ProgressDialog progressDialog) {
        this.activity = activity;
        this.progressDialog = progressDialog;
    }

    @Override
    protected void onPreExecute() {
        progressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        PreinstallUtil.resetPreinstall(activity);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // If the task is cancelled, onCancelled runs instead of this method, and the dialog is not
        // dismissed here.
        progressDialog.dismiss();
    }
}
