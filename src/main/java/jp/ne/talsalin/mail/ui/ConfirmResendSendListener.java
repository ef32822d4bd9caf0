/*
 * Handles the dialog button that resends. Only the first click acts, guarded by the activity's
 * confirmed flag: it asks the transaction manager to resend each pending message URI and then
 * finishes the activity.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.ne.talsalin.mail.transaction.TransactionManager;

/**
 * [機 能  説 明] 再送確認ダイアログで再送を実行するリスナー
 * 
 */
class ConfirmResendSendListener implements DialogInterface.OnClickListener {

    final ConfirmResendDialogActivity activity;

    /**
     * コンストラクタ
     * 
     * @param activity 再送確認画面
     */
    ConfirmResendSendListener(ConfirmResendDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        if (!activity.confirmed) {
            activity.confirmed = true;
            // 再送処理実行
            List<Uri> uris = new ArrayList<Uri>(activity.pendingUris.size());
            synchronized (activity.pendingUris) {
                for (Uri uri : (List<Uri>) activity.pendingUris) {
                    if (uri != null) {
                        uris.add(uri);
                    }
                }
            }
            for (Uri uri : uris) {
                TransactionManager.getInstance(activity).resendMessage(uri);
            }
            activity.finish();
        }
    }

}
