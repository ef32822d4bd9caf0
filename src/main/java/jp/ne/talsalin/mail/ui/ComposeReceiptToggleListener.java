/*
 * Multi-choice listener that records every checkbox toggle in the activity's deliveryReportEnabled
 * flag, whatever the item index; the value reaches the working message only through
 * ComposeReceiptListener.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

/**
 *  編集画面のボタンが押されたとき
 *
 */
class ComposeReceiptToggleListener implements DialogInterface.OnMultiChoiceClickListener {
    /**
     * コンストラクタ
     * @param activity ComposeActivity
     */
    ComposeReceiptToggleListener(ComposeActivity activity) {
        this.activity = activity;
    }

    final ComposeActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int which,boolean isChecked) {
        activity.deliveryReportEnabled = isChecked;
    }
}
