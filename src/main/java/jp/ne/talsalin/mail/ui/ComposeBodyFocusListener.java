/*
 * Focus listener for the compose body that acts only when the view gains focus: it refreshes the
 * toolbar, scrolls the scroll view to the subject editor's top and, if a recipients list exists,
 * asks it to scroll to its bottom. Losing focus does nothing.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;

/**
 * 編集画面のフォーカス状態に応じた表示・非表示を行うクラス
 *
 */
class ComposeBodyFocusListener implements View.OnFocusChangeListener {

    final ComposeActivity activity;

    /**
     * コンストラクタ
     * @param activity ComposeActivity
     */
    ComposeBodyFocusListener(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View view, boolean focused) {
        if (focused) {
            activity.updateToolbarVisibility();
            activity.scrollView.scrollTo(0, activity.subjectEditor.getTop());

            if(activity.recipientsList != null){
                activity.recipientsList.requestScrollToBottom();
            }
        }
    }
}
