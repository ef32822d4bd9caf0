/*
 * Dialog button listener that discards the working message's draft and then cancels and closes the
 * compose screen.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class ComposeDiscardListener implements DialogInterface.OnClickListener {

    /**
     * コンストラクタ
     * @param activity ComposeActivity
     */
    ComposeDiscardListener(ComposeActivity activity) {
        this.activity = activity;
    }

    final ComposeActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The discard runs before cancelAndClose, so the draft is gone before the screen closes.
        activity.workingMessage.discardDraft();
        activity.cancelAndClose();
    }
}
