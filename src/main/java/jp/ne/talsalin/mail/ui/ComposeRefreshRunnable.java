/*
 * Runnable that refreshes the compose toolbar's visibility when run, so the update can be posted
 * rather than done inline.
 */
package jp.ne.talsalin.mail.ui;

/**
 *  編集画面のツールバーの表示をする
 *
 */
class ComposeRefreshRunnable implements Runnable {
    /**
     * コンストラクタ
     * @param activity ComposeActivity
     */
    ComposeRefreshRunnable(ComposeActivity activity) {
        this.activity = activity;
    }

    final ComposeActivity activity;

    @Override
    public void run() {
        activity.updateToolbarVisibility();
    }
}
