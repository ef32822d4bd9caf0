/*
 * Dialog button listener that calls the activity's invokeRakudeko with a null argument, whichever
 * button was pressed.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

/**
 * ダイアログのボタンが押された時にらくデコを起動する
 *
 */
class ComposeInvokeListener implements DialogInterface.OnClickListener {
    /**
     * コンストラクタ
     * @param activity ComposeActivity
     */
    ComposeInvokeListener(ComposeActivity activity) {
        this.activity = activity;
    }

    final ComposeActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.invokeRakudeko(null);
    }
}
