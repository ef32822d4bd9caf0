/*
 * Handles the dialog button that leaves without resending. The activity's shared confirmed flag
 * lets only the first click through, which sets the flag and performs a back press.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

/**
 * [機 能  説 明]再送確認ダイアログで再送せずに戻るリスナー
 * 
 */
class ConfirmResendOkListener implements DialogInterface.OnClickListener {

    final ConfirmResendDialogActivity activity;

    /**
     * コンストラクタ
     * 
     * @param activity 再送確認画面
     */
    ConfirmResendOkListener(ConfirmResendDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        if (!activity.confirmed) {
            activity.confirmed = true;
            activity.onBackPressed();
        }
    }

}
