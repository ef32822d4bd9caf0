/*
 * Dialog button handler that starts the restore again through startRestore; which is ignored, so
 * any button bound to it retries.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class RetryConfirmListener implements DialogInterface.OnClickListener {
    final PreferenceCommonActivity activity;

    RetryConfirmListener(PreferenceCommonActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startRestore();
    }
}
