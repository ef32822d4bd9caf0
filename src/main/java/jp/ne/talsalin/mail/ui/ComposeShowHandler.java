/*
 * Handler that shows the activity's insertingDialog for a message whose what is 0 and ignores
 * other codes, so the dialog appears on the thread of the handler's Looper.
 */
package jp.ne.talsalin.mail.ui;

import android.os.Handler;
import android.os.Message;

/**
 * 編集画面のダイアログを表示する
 *
 */
class ComposeShowHandler extends Handler {
    /**
     * コンストラクタ
     * @param activity ComposeActivity
     */
    ComposeShowHandler(ComposeActivity activity) {
        this.activity = activity;
    }

    final ComposeActivity activity;

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0) {
            activity.insertingDialog.show();
        }
    }
}
