/*
 * Dialog listener that re-reads the body editor's content, replaces emoticons in it unless it is
 * empty, and writes the result to both the working message and the editor before refreshing the
 * editor's spans.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;
import android.text.TextUtils;

/**
 * 編集画面でボタンが押された時の処理
 *
 */
class ComposeTextResetListener implements DialogInterface.OnClickListener {
    /**
     * コンストラクタ
     * @param activity ComposeActivity
     */
    ComposeTextResetListener(ComposeActivity activity) {
        this.activity = activity;
    }

    final ComposeActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CharSequence text = activity.bodyEditor.getContent();

        // Null or empty content skips the emoticon pass and is written back unchanged.
        if (!TextUtils.isEmpty(text)) {
            text = EmoticonReplacer.getInstance(activity)
                    .replaceEmoticons(text, true);
        }

        activity.workingMessage.setBody(text);
        activity.bodyEditor.setText(text);
        activity.bodyEditor.refreshSpans();
    }
}
