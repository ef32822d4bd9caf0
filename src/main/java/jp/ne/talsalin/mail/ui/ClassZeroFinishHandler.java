/*
 * Handler for the ClassZeroActivity that, on a message whose what is 1, clears the cancelled flag,
 * dismisses the alert dialog, stores the incoming message and finishes the activity; other codes
 * are ignored.
 */
package jp.ne.talsalin.mail.ui;

import android.os.Handler;
import android.os.Message;

/**
 * ダイアログを閉じてメッセージを保存し、画面を終了するハンドラ
 *
 */
class ClassZeroFinishHandler extends Handler {

    final ClassZeroActivity activity;

    /**
     * コンストラクタ
     *
     * @param activity ClassZeroActivity
     */
    ClassZeroFinishHandler(ClassZeroActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch(msg.what) {
        case 1:
            activity.cancelled = false;
            activity.alertDialog.dismiss();
            activity.storeIncomingMessage();
            activity.finish();
        break;
        }
    }
}
