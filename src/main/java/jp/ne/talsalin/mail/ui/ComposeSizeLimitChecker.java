/*
 * Implements the compose screen's size-limit checks. The check reads the working message's body,
 * attachments, editor colours and compose charset. An exceeded limit is handled by warning the
 * user and undoing the body editor's last edit.
 */
package jp.ne.talsalin.mail.ui;

import android.util.Log;
import android.widget.Toast;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.util.MessageUtil;

/**
 * [機 能 説 明]作成画面用サイズ制限クラス
 * 
 */
class ComposeSizeLimitChecker implements SizeLimitChecker {
    final ComposeActivity activity;
    private Toast toast;

    /**
     * コンストラクタ
     * 
     * @param activity 作成画面
     */
    ComposeSizeLimitChecker(ComposeActivity activity) {
        this.activity = activity;
    }

    /**
     * サイズ制限警告処理
     */
    @Override
    public void showSizeExceeded() {
        // The toast is created once and reused. Cancelling before show restarts the same toast on
        // repeated warnings rather than stacking new ones.
        if (toast == null) {
            toast = Toast.makeText(activity, R.string.edit_mail_failed, Toast.LENGTH_LONG);
        }
        toast.cancel();
        toast.show();
        Log.d("ComposeActivity", "size exceed limit");
        activity.bodyEditor.undoLastEdit();
    }

    @Override
    public boolean isOverLimit() {
        boolean overLimit = false;
        // An IndexOutOfBoundsException while copying the body is swallowed, so the check then
        // reports not over the limit.
        try {
            CharSequence text = activity.workingMessage.getBody();
            CharSequence originalText = text.subSequence(0, text.length());
            overLimit = MessageUtil.isOverLimit(activity, originalText, activity.workingMessage.getAttachments(), activity.bodyEditor.getBackgroundColor(), activity.bodyEditor.getTextColors().getDefaultColor(), activity.composeCharset);
        } catch (IndexOutOfBoundsException e) {
            // ignore
        }

        return overLimit;
    }
}
