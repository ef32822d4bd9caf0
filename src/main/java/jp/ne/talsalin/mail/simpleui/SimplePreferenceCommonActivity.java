/*
 * Shows the common settings in simple layout and hides or restores the simple-mode switch.
 * bindPreferenceViews keeps that preference in a field and removes it from the common category
 * when MessageUtil.isKantanpkDefault is true or the hide_simple_mode extra is set; onResume
 * re-checks the same condition each time the screen returns and removes or re-adds the kept
 * object. Resetting does not rebuild the screen but returns result code 1 to the caller and
 * closes.
 */
package jp.ne.talsalin.mail.simpleui;

import android.preference.Preference;
import android.preference.PreferenceGroup;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.util.MessageUtil;
import jp.ne.talsalin.mail.preference.FontSizeListPreference;
import jp.ne.talsalin.mail.ui.PreferenceCommonActivity;

public class SimplePreferenceCommonActivity extends PreferenceCommonActivity {

    /** シンプルモードへの切り替え設定項目を保持 */
    private Preference simpleModePreference;

    @Override
    protected boolean isSimpleLayout() {
        return true;
    }

    @Override
    protected void loadPreferencesScreen() {
        addPreferencesFromResource(R.xml.simple_prefrence_common);
        MessageUtil.applyToPreferences(getPreferenceScreen(), isSimpleLayout());
    }

    @Override
    protected void bindPreferenceViews() {
        super.bindPreferenceViews();

        // Kept in a field because removing it from its category detaches it, and onResume needs
        // this object to put it back.
        simpleModePreference = findPreference(
                "pref_key_simple_mode");
        if (MessageUtil.isKantanpkDefault(this)
                || getIntent().getBooleanExtra(
                        "hide_simple_mode",
                        false)) {
            // シンプルモードの設定項目を外す
            PreferenceGroup category = (PreferenceGroup) findPreference(
                    "category_key_common");
            category.removePreference(simpleModePreference);
        }

        FontSizeListPreference fontSizePref =
                (FontSizeListPreference) findPreference(
                    "pref_key_simple_font_size");
        fontSizePref.setHighlighted(true);
    }

    @Override
    protected void resetPreferenceScreen() {
        // シンプルモードの設定画面は呼び出し元に戻る
        setResult(1);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With the extra set the item was already removed in bindPreferenceViews and stays
        // removed, so the re-check is skipped.
        if (getIntent().getBooleanExtra(
                "hide_simple_mode", false)) {
            return;
        }

        // findPreference returns null once the item is detached, so sM tells whether the switch is
        // currently shown.
        Preference sM = findPreference(
                "pref_key_simple_mode");
        if (MessageUtil.isKantanpkDefault(this)) {
            // シンプルモード設定項目が表示されていれば外す
            if (sM != null) {
                PreferenceGroup category = (PreferenceGroup) findPreference(
                        "category_key_common");
                category.removePreference(simpleModePreference);
            }
        } else {
            // シンプルモード設定項目が外れていれば戻す
            if (sM == null) {
                PreferenceGroup category = (PreferenceGroup) findPreference(
                        "category_key_common");
                category.addPreference(simpleModePreference);
            }
        }
    }
}
