/*
 * Dialog listener that replaces the working message's body with the text given at construction,
 * then notifies the activity with the body read back from the message.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

/**
 *  編集画面のボタンが押された時の処理
 *
 */
class ComposeTextInsertListener implements DialogInterface.OnClickListener {
    /**
     * コンストラクタ
     * @param activity ComposeActivity
     * @param encoderStr CharSequence
     */
    ComposeTextInsertListener(ComposeActivity activity, final CharSequence encoderStr) {
        this.activity = activity;
        this.text = encoderStr;
    }

    final CharSequence text;
    final ComposeActivity activity;

    @Override
    public void onClick(final DialogInterface dialog,
            final int which) {
        activity.workingMessage.setBody(text);
        // Reading the body back gives onBodyChanged what setBody stored rather than the
        // constructor argument.
        activity.onBodyChanged(activity.workingMessage.getBody());
    }
}
