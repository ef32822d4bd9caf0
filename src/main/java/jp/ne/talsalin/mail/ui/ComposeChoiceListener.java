/*
 * Dialog item listener that inserts preset text into the compose screen, using the clicked index
 * to pick the entry from the array given at construction.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

/**
 *  編集画面のボタンが押されたとき
 *
 */
class ComposeChoiceListener implements DialogInterface.OnClickListener {
    /**
     * コンストラクタ
     * @param activity ComposeActivity
     * @param items CharSequence[]
     */
    ComposeChoiceListener(ComposeActivity activity, CharSequence[] items) {
        this.activity = activity;
        this.items = items;
    }

    final CharSequence[] items;
    final ComposeActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which must be a valid index into items.
        activity.insertPresetText(items[which]);
    }
}
