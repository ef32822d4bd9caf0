/*
 * Dialog button listener that copies the priority held in the activity onto the working message,
 * so a row choice takes effect only when this button is pressed.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

/**
 *  編集画面のボタンが押されたとき
 *
 */
class ComposePriorityListener implements DialogInterface.OnClickListener {
    /**
     * コンストラクタ
     * @param activity ComposeActivity
     */
    ComposePriorityListener(ComposeActivity activity) {
        this.activity = activity;
    }

    final ComposeActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.workingMessage.setPriority(activity.priority);
    }
}
