/*
 * Cancelling the resend confirmation dialog is treated as a back press on the owning confirmation
 * activity, so nothing is resent.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

/**
 * [機 能  説 明] 再送確認ダイアログのキャンセル時に動作するリスナー
 * 
 */
class ConfirmResendCancelListener implements DialogInterface.OnCancelListener {

    final ConfirmResendDialogActivity activity;

    /**
     * コンストラクタ
     * 
     * @param activity 再送確認画面
     */
    ConfirmResendCancelListener(ConfirmResendDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.onBackPressed();
    }

}
