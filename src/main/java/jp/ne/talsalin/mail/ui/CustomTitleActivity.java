/*
 * A base activity that builds a vertical layout, with an optional skinned title bar above content
 * supplied by a subclass. It also keeps a per-task "simple mode" flag. onCreate refreshes the skin
 * and takes simpleMode from saved state or from WcmMailApp's per-task flag. It applies the theme
 * before super.onCreate, then builds the layout and calls initDrawables and initColors. Subclasses
 * may override requestTitleWindow, applyTheme, createTitleBar and applyTitleStyle. A null title
 * bar turns the title-text and progress calls into no-ops. onSaveInstanceState persists the flag,
 * and onResume passes it to MessageUtil.restartActivityIfModeChanged.
 */
package jp.ne.talsalin.mail.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.WcmMailApp;
import jp.ne.talsalin.mail.settings.MailSettings;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.util.MessageUtil;

/**
 * カスタムタイトルバーのアクティビティです。
 */
public abstract class CustomTitleActivity extends Activity {

    /**
     * This is cached by createTitleBar, so repeated calls return the same view.
     */
    private View titleBar;

    private View contentView;

    private TextView titleView;

    private ProgressBar progressBar;

    /**
     * The value is fixed at creation and compared against the current mode in onResume.
     */
    private boolean simpleMode;

    private LinearLayout rootLayout;

    private void restoreSimpleMode(Bundle savedInstanceState) {
        // The saved flag is written back to the app-wide per-task map, so other activities in the
        // task see the same mode.
        Integer taskId = getTaskId();
        // If the key is missing, getBoolean returns false.
        simpleMode = savedInstanceState.getBoolean("pref_key_simple_mode");
        WcmMailApp.setFlag(taskId, Boolean.valueOf(simpleMode));
    }

    private void saveSimpleMode(Integer taskId) {
        Boolean isSimple = readSimpleModePref();
        // A true preference always wins. A false one is replaced by MessageUtil.isKantanpkDefault,
        // so a false preference with a true default gives true.
        if (!isSimple.booleanValue()) {
            isSimple = Boolean.valueOf(MessageUtil.isKantanpkDefault(this));
        }
        WcmMailApp.setFlag(taskId, isSimple);
    }

    /**
     * 設定情報の読み込みを行ないます。
     */
    private void loadTaskSettings() {
        Integer taskId = getTaskId();
        // The task's root activity always re-reads the settings. Other activities inherit the
        // task's stored flag unless none exists yet.
        if (isTaskRoot()) {
            saveSimpleMode(taskId);
        }
        if (WcmMailApp.getFlag(taskId) == null) {
            saveSimpleMode(taskId);
        }
        simpleMode = WcmMailApp.getFlag(taskId);
    }

    private void setupLayout() {
        // Window features must be requested before setContentView, so this step comes first.
        requestTitleWindow();
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        titleBar = createTitleBar();
        // A null title bar skips the title and progress lookups, leaving those fields null.
        if (titleBar != null) {
            rootLayout.addView(titleBar, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            titleView = getTitleView();
            progressBar = getProgressBar();
        }
        contentView = createContentView();
        // The content view is added after the title bar so it sits below it and takes the
        // remaining height.
        rootLayout.addView(contentView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        setContentView(rootLayout);
        // Styling runs last, once the title and progress views have been found.
        applyTitleStyle();
    }

    /**
     * タイトル表示用のView オブジェクトまたは null を返却します。
     * 
     * @return タイトルのView オブジェクトまたは null
     */
    protected TextView getTitleView() {
        // The TextView with id title is looked up once inside the title bar and then cached.
        if (titleView == null && titleBar != null) {
            titleView = (TextView) titleBar.findViewById(R.id.title);
        }
        return titleView;
    }

    /**
     * ProgressBar があればそのView オブジェクト、なければnull を返却します。
     * 
     * @return Progressバーのview
     */
    protected ProgressBar getProgressBar() {
        if (progressBar == null && titleBar != null) {
            progressBar = (ProgressBar) titleBar.findViewById(R.id.progress);
        }
        return progressBar;
    }

    protected final boolean isSimpleMode() {
        return simpleMode;
    }

    /**
     * メイン領域となる部分を作成し設定します。
     * 
     * @return タイトル以外のViewオブジェクト
     */
    protected abstract View createContentView();

    protected final void setTitleText(CharSequence titleText) {
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    protected final void setProgressVisible(boolean visible) {
        if (progressBar != null) {
            // GONE hides the bar without keeping its space.
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected Boolean readSimpleModePref() {
        MailSettings settings = new MailSettings(this);
        return settings.isSimpleMode();
    }

    /**
     * スキン変更後に各項目でアイコン等のセットを行います。
     */
    protected abstract void initDrawables();

    /**
     * スキン変更後に各項目で色のセットを行います。
     */
    protected abstract void initColors();

    /**
     * タイトルWindowを要求します。<br/>
     * このメソッドはレイアウト構築の最初に呼び出されます。
     */
    protected void requestTitleWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * テーマを適用します。<br/>
     * このメソッドは{@link CustomTitleActivity}の初期化時、
     * レイアウト構築前に呼び出されます。
     */
    protected void applyTheme() {
        // setTheme only takes effect because onCreate calls this before super.onCreate and before
        // any content view exists.
        if (isSimpleMode()) {
            setTheme(R.style.compose_titlebar_simple);
        } else {
            setTheme(R.style.compose_titlebar);
        }
    }

    /**
     * タイトルバー部分のViewオブジェクトを返却します。
     * 
     * @return タイトルバー部のView
     */
    protected View createTitleBar() {
        if (titleBar == null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            if (isSimpleMode()) {
                titleBar = inflater.inflate(R.layout.message_folder_list_titlebar_simple, null);
            } else {
                titleBar = inflater.inflate(R.layout.message_folder_list_titlebar, null);
            }
        }
        return titleBar;
    }

    /**
     * タイトルバーのスタイルを更新します。
     * <p>
     * 別のスタイルを適用する場合は本メソッドを<b>オーバライド</b>します。
     * </p>
     */
    protected void applyTitleStyle() {
        if (titleView != null) {
            titleView.setText(getDefaultTitle());
            // A radius of 2.75 with zero offset draws a glow centred on the text, in a color that
            // depends on simple mode.
            titleView.setShadowLayer(2.75F, 0F, 0F, SkinResourceManager.getColor(
                    "titlebar_text_shadow_color", isSimpleMode()));
            if (isSimpleMode()) {
                titleView.setTextColor(SkinResourceManager
                        .getColorStateList("titlebar_text_color"));
            } else {
                titleView.setTextColor(SkinResourceManager
                        .getColorStateList("titlebar_text_color"));
            }
        }
        if (titleBar != null) {
            if (isSimpleMode()) {
                // The simple-mode background is requested with an extra true argument, unlike the
                // normal background.
                titleBar.setBackgroundDrawable(SkinResourceManager.getDrawable(
                        "titlebar_background_simple", true));
            } else {
                titleBar.setBackgroundDrawable(SkinResourceManager
                        .getDrawable("titlebar_background"));
            }
        }
    }

    /**
     * タイトルの初期値を返却します。
     * 
     * @return タイトルの初期値
     */
    protected CharSequence getDefaultTitle() {
        return getString(R.string.app_label);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The skin is refreshed first so the theme, title style, drawables and colors read during
        // this creation all come from the current skin.
        SkinResourceManager.refreshIfSkinChanged();
        // A fresh start reads the task settings, while a recreation restores the mode it had
        // before.
        if (savedInstanceState == null) {
            loadTaskSettings();
        } else {
            restoreSimpleMode(savedInstanceState);
        }
        applyTheme();
        super.onCreate(savedInstanceState);
        setupLayout();
        // The drawable and color hooks run after setupLayout so subclasses can find their views.
        initDrawables();
        initColors();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MessageUtil compares the held mode with the current setting and decides whether to
        // restart.
        MessageUtil.restartActivityIfModeChanged(this, simpleMode);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("pref_key_simple_mode", simpleMode);
    }
}
