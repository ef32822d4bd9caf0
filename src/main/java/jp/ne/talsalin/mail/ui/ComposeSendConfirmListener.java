/*
 * Dialog listener that sends through sendMessage on any button, without the sendInProgress guard
 * that ComposeSendListener applies.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class ComposeSendConfirmListener implements DialogInterface.OnClickListener {
    final ComposeActivity activity;

    /**
     * コンストラクタ
     *
     * @param activity ComposeActivity
     */
    ComposeSendConfirmListener(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        activity.sendMessage();
    }
}
