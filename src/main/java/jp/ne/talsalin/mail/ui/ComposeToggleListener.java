/*
 * Dialog listener that calls the activity's commitDraft with true on any button press, ignoring
 * which button it was.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

/**
 * 編集画面でボタンが押された時の処理
 *
 */
class ComposeToggleListener implements DialogInterface.OnClickListener {
    /**
     * コンストラクタ
     * @param activity ComposeActivity
     */
    ComposeToggleListener(ComposeActivity activity) {
        this.activity = activity;
    }

    final ComposeActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        activity.commitDraft(true);
    }
}
