/*
 * Dialog listener that opens ComposeActivity.helpUri with a view intent, leaving the system to
 * choose the app that handles that URI.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * 編集画面でボタンが押された時の処理
 *
 */
class ComposeViewIntentListener implements DialogInterface.OnClickListener {
    /**
     * コンストラクタ
     * @param activity ComposeActivity
     */
    ComposeViewIntentListener(ComposeActivity activity) {
        this.activity = activity;
    }

    final ComposeActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, ComposeActivity.helpUri));
    }
}
