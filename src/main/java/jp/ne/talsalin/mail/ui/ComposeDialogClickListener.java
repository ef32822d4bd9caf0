/*
 * Dialog click listener that forwards the clicked position to ComposeActivity.showDiscardConfirm,
 * leaving what each position means to the activity.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

/**
 *  編集画面でボタンが押された時の処理
 *
 */
class ComposeDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * コンストラクタ
     * @param activity ComposeActivity
     */
    ComposeDialogClickListener(ComposeActivity activity) {
        this.activity = activity;
    }

    final ComposeActivity activity;

    @Override
    public void onClick(DialogInterface dialogInterface, int position) {
        activity.showDiscardConfirm(position);
    }
}
