/*
 * Single-choice listener that maps the clicked row to the activity's priority field: row 0 gives
 * 1, row 1 gives 3, row 2 gives 5, and any other row leaves it unchanged. The value is only stored
 * here; ComposePriorityListener later copies it to the message.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

/**
 *  編集画面のボタンが押されたとき
 *
 */
class ComposePriorityChoiceListener implements DialogInterface.OnClickListener {
    /**
     * コンストラクタ
     * @param activity ComposeActivity
     */
    ComposePriorityChoiceListener(ComposeActivity activity) {
        this.activity = activity;
    }

    final ComposeActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case 0:
            activity.priority = 1;
            break;
        case 1:
            activity.priority = 3;
            break;
        case 2:
            activity.priority = 5;
            break;
        }
    }
}
