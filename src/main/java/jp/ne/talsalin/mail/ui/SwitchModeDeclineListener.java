/*
 * Dialog button handler that inverts the pref_key_simple_mode check box, so declining ends the
 * same way as cancelling.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;
import android.preference.CheckBoxPreference;

class SwitchModeDeclineListener implements DialogInterface.OnClickListener {
    final PreferenceCommonActivity activity;

    SwitchModeDeclineListener(PreferenceCommonActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CheckBoxPreference simpleMode = (CheckBoxPreference) activity
                .findPreference("pref_key_simple_mode");
        // Inverting instead of setting a fixed value means the outcome depends on the box's state
        // at the moment the button is pressed.
        simpleMode.setChecked(!simpleMode.isChecked());
    }
}
