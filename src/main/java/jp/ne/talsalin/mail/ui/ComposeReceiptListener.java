/*
 * Dialog button listener that writes the delivery-report choice held in the activity to the
 * working message and then calls setUseDeliveryReportPref with false.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

/**
 *  編集画面のボタンが押されたとき
 *
 */
class ComposeReceiptListener implements DialogInterface.OnClickListener {
    /**
     * コンストラクタ
     * @param activity ComposeActivity
     */
    ComposeReceiptListener(ComposeActivity activity) {
        this.activity = activity;
    }

    final ComposeActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.workingMessage.setDeliveryReport(activity.deliveryReportEnabled);
        activity.workingMessage.setUseDeliveryReportPref(false);
    }
}
