package jp.ne.talsalin.mail.ui;

import android.view.View;
import android.view.Window;

/**
 * タイトルバーを持たないダイアログ形式のアクティビティです。
 */
public abstract class CustomDialogActivity extends CustomTitleActivity {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void requestTitleWindow() {
        // This requests a left icon instead of no title, so subclasses can call setFeatureDrawable
        // for FEATURE_LEFT_ICON. It runs before setContentView in setupLayout.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
    }

    /**
     * {@inheritDoc}
     * <p>
     * 何もしません。
     * </p>
     */
    @Override
    protected void applyTheme() {
    }

    /**
     * {@inheritDoc}
     * <p>
     * 常に null を返却します。
     * </p>
     */
    @Override
    protected View createTitleBar() {
        // With no title bar, setupLayout adds only the content view. The title and progress views
        // stay null, so setTitleText and setProgressVisible do nothing.
        return null;
    }

    /**
     * {@inheritDoc}
     * <p>
     * 何もしません。
     * </p>
     */
    @Override
    protected void applyTitleStyle() {
    }

}
