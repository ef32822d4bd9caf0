/*
 * Dialog button listener that closes the owning ClassZeroActivity on any button press, ignoring
 * which button it was and storing nothing.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

/**
 * ダイアログのボタンが押された時に画面を終了する
 *
 */
class ClassZeroCancelListener implements DialogInterface.OnClickListener {

    /**
     * コンストラクタ
     * @param activity ClassZeroActivity
     */
    ClassZeroCancelListener(ClassZeroActivity activity) {
        this.activity = activity;
    }

    final ClassZeroActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
