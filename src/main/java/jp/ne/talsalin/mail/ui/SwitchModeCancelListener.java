/*
 * Cancel handler that inverts the pref_key_simple_mode check box when the dialog is cancelled, the
 * same step SwitchModeDeclineListener takes on its button.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;
import android.preference.CheckBoxPreference;

class SwitchModeCancelListener implements DialogInterface.OnCancelListener {
    final PreferenceCommonActivity activity;

    SwitchModeCancelListener(PreferenceCommonActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        CheckBoxPreference simpleMode = (CheckBoxPreference) activity
                .findPreference("pref_key_simple_mode");
        simpleMode.setChecked(!simpleMode.isChecked());
    }
}
