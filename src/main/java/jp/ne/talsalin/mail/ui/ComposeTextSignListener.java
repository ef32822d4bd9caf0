/*
 * Dialog listener that passes the given text through WorkingMessage.truncateForSms, replaces
 * emoticons in the result and then puts it into the editor, the working message and onBodyChanged,
 * in that order.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

import jp.ne.talsalin.mail.draft.WorkingMessage;

/**
 *  編集画面でボタンが押された時の処理
 *
 */
class ComposeTextSignListener implements DialogInterface.OnClickListener {
    /**
     * コンストラクタ
     * @param activity ComposeActivity
     * @param parse CharSequence
     */
    ComposeTextSignListener(ComposeActivity activity, final CharSequence parse) {
        this.activity = activity;
        this.text = parse;
    }

    final CharSequence text;
    final ComposeActivity activity;

    @Override
    public void onClick(final DialogInterface dialog,
            final int which) {
        CharSequence msg = WorkingMessage.truncateForSms(text);

        // Unlike the reset listener, there is no empty check here, so replaceEmoticons receives
        // the truncated text as it is.
        msg = EmoticonReplacer.getInstance(activity)
                .replaceEmoticons(msg, true);

        activity.bodyEditor.setText(msg);

        activity.workingMessage.setBody(msg);
        activity.onBodyChanged(msg);
    }
}
