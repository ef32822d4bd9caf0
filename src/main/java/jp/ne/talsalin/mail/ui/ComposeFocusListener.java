/*
 * Focus listener that, when its view gains focus, refreshes the toolbar and asks the recipients
 * list, if present, to scroll to its bottom; unlike the body listener it does not scroll the page.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;

/**
 * 編集画面のフォーカス状態に応じた処理を行うクラス
 *
 */
class ComposeFocusListener implements View.OnFocusChangeListener {

    final ComposeActivity activity;

    /** コンストラクタ
     * @param activity ComposeActivity
     */
    ComposeFocusListener(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View view, boolean focused) {
        if (focused) {
            activity.updateToolbarVisibility();

            if(activity.recipientsList != null){
                activity.recipientsList.requestScrollToBottom();
            }
        }
    }
}
