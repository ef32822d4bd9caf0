/*
 * Finishes the spam message list activity when the dialog it is attached to is cancelled, for
 * example with the back key.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

/** Dialog listener.
 *
 */
class FinishOnCancelListener implements DialogInterface.OnCancelListener {
    final SpamMessageListActivity activity;

    FinishOnCancelListener(SpamMessageListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.activity.finish();

    }
}
