/*
 * Send button listener that ignores presses while the activity's sendInProgress flag is set;
 * otherwise it sets the flag and sends through sendMessage for mail messages or sendMessageNow for
 * any other message.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

/**
 * 編集画面でボタンが押された時の処理
 *
 */
class ComposeSendListener implements DialogInterface.OnClickListener {
    /**
     * コンストラクタ
     * @param activity ComposeActivity
     */
    ComposeSendListener(ComposeActivity activity) {
        this.activity = activity;
    }
    final ComposeActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // 送信処理の二重実行を防ぐ
        if (activity.sendInProgress == true) {
            // Don't want to the send button code
            // to re-entrent.
        } else {
            // The flag is set before sending, so a second click during the send falls into the
            // empty branch above.
            activity.sendInProgress = true;
            if (activity.isMailMessage()) {
                activity.sendMessage();
            } else {
                activity.sendMessageNow();
            }
        }
    }
}
