/*
 * Dialog button listener that sets the compose screen's message type to 2 on any button press,
 * ignoring which button it was.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

/**
 *  編集画面のMMSのボタンを押されたとき
 *
 */
class ComposeModeTwoListener implements DialogInterface.OnClickListener {
    /**
     * コンストラクタ
     * @param activity ComposeActivity
     */
    ComposeModeTwoListener(ComposeActivity activity) {
        this.activity = activity;
    }

    final ComposeActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.setMessageType(2);
    }
}
