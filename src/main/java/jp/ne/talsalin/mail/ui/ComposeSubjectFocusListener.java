/*
 * Focus listener shared by several editors: on gaining focus it refreshes the toolbar and either
 * shows the keyboard for the view or, for the recipients editor, scrolls the recipients list to
 * its bottom. When the recipients editor loses focus its content is committed; other views do
 * nothing on losing focus.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;

/**
 * 編集画面のフォーカス状態に応じた表示・非表示を行うクラス
 *
 */
class ComposeSubjectFocusListener implements View.OnFocusChangeListener {

    final ComposeActivity activity;

    /**
     * コンストラクタ
     * @param activity ComposeActivity
     */
    ComposeSubjectFocusListener(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View view, boolean focused) {
        if (focused) {
            activity.updateToolbarVisibility();
            if (view != activity.recipientsEditor) {
                activity.showKeyboardFor(view);
            } else {
                if(activity.recipientsList != null){
                    activity.recipientsList.requestScrollToBottom();
                }
            }

        } else {
            if (view == activity.recipientsEditor) {
                activity.recipientsEditor.commit();
            }
        }
    }
}
