/*
 * Runnable that calls cancelSend on the WorkingMessage passed at construction, so the cancellation
 * can be posted or scheduled instead of run inline.
 */
package jp.ne.talsalin.mail.ui;

import jp.ne.talsalin.mail.draft.WorkingMessage;

/**
 * メッセージの送信取り消しを実行する
 *
 */
class ComposeTaskRunnable implements Runnable {
    final ComposeActivity activity;
    final WorkingMessage task;

    /**
     * コンストラクタ
     * @param activity ComposeActivity
     * @param task WorkingMessage
     */
    ComposeTaskRunnable(ComposeActivity activity, WorkingMessage task) {
        this.activity = activity;
        this.task = task;
    }

    @Override
    public void run() {
        task.cancelSend();
    }
}
