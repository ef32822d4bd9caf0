/*
 * Dialog button listener that marks the ClassZeroActivity as cancelled, stores the incoming
 * message and then closes the activity.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

/**
 * ダイアログのボタンが押された時にメッセージを保存して画面を終了する
 *
 */
class ClassZeroConfirmListener implements DialogInterface.OnClickListener {

    final ClassZeroActivity activity;

    /**
     * コンストラクタ
     * @param activity ClassZeroActivity
     */
    ClassZeroConfirmListener(ClassZeroActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The flag is set before storing, whereas the finish handler's path sets it to false
        // instead.
        activity.cancelled = true;
        activity.storeIncomingMessage();
        activity.finish();
    }
}
