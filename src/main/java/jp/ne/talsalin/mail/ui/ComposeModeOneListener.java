/*
 * Dialog button listener that sets the compose screen's message type to 1 on any button press,
 * ignoring which button it was.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

/**
 *  編集画面のSMSのボタンを押されたとき
 *
 */
class ComposeModeOneListener implements DialogInterface.OnClickListener {
    /**
     * コンストラクタ
     * @param activity ComposeActivity
     */
    ComposeModeOneListener(ComposeActivity activity) {
        this.activity = activity;
    }

    final ComposeActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.setMessageType(1);
    }
}
