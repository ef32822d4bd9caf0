/*
 * Adapter that routes decoration toolbar callbacks to the compose activity. Formatting requests
 * such as colour, size, alignment, blink, marquee, undo and redo go straight to the body editor,
 * clearing flips the toolbar switcher back, and delete-decoration and dismiss open activity
 * dialogs 2 and 3. It keeps no state beyond the activity reference.
 */
package jp.ne.talsalin.mail.ui;

import android.text.Layout;

class ComposeEditorController implements DecorationListener {

    /** コンストラクタ
     * @param activity ComposeActivity
     */
    ComposeEditorController(ComposeActivity activity) {
        this.activity = activity;
    }

    final ComposeActivity activity;

    @Override
    public void clearDecoration() {
        // Shows the switcher's previous child, so clearing decoration returns to whichever toolbar
        // view precedes the current one.
        activity.toolbarSwitcher.showPrevious();
    }

    @Override
    public void setBackgroundColor(int color) {
        activity.bodyEditor.applyBackgroundColor(color);

    }

    @Override
    public void setAlignment(Layout.Alignment alignment) {
        activity.bodyEditor.setAlign(alignment);
    }

    @Override
    public void setStyleListener(StyleChangeListener styleStatusListener) {
        activity.bodyEditor.setOnActionEnabledListener(styleStatusListener);
    }

    @Override
    public void setBlink(boolean isEnable) {
        activity.bodyEditor.setBlinkEffect(isEnable);
    }

    @Override
    public void setMarquee(boolean isEnable, int direct) {
        activity.bodyEditor.setMarqueeEffect(isEnable, direct);
    }

    @Override
    public void onDeleteDecoration() {
        activity.showDialog(2);

    }

    @Override
    public void setTextColor(int colorId) {
        activity.bodyEditor.setFontColor(colorId);
    }

    @Override
    public void onUndo() {
        activity.bodyEditor.undo();

    }

    @Override
    public void setFontSize(int size) {
        activity.bodyEditor.setFontSize(size);
    }

    @Override
    public void onRedo() {
        activity.bodyEditor.redo();
    }

    @Override
    public void setBorderColor(int colorId) {
        // The border colour is applied by inserting a rule of that colour into the body, not by
        // styling existing text.
        activity.bodyEditor.insertRule(colorId);
    }

    @Override
    public void onDismiss() {
        activity.showDialog(3);
    }
}
