/*
 * Keeps the dummy user name and password fields in step with the dummy checkbox, then re-evaluates
 * the apply button.
 */
package jp.ne.talsalin.mail.ui;

import android.widget.CompoundButton;

class WifiSettingCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final ServerSettingActivity activity;

    /** Constructor. */
    WifiSettingCheckedListener(ServerSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton switch_, boolean isChecked) {
        boolean useDummy = this.activity.useDummyCheckBox.isChecked();
        // Acts only when the password field's enabled state disagrees with the checkbox, so
        // repeated events leave typed text alone; for example, checking the box while the password
        // field is disabled enables both fields and empties them.
        if (useDummy && !this.activity.dummyPasswordField.isEnabled() ||
                !useDummy && this.activity.dummyPasswordField.isEnabled()) {
            this.activity.dummyUserNameField.setEnabled(useDummy);
            this.activity.dummyPasswordField.setEnabled(useDummy);
            // When the box is unchecked, both fields show the fixed Wi-Fi connection notice; when
            // it is checked, they start empty.
            this.activity.dummyUserNameField.setText(useDummy ? "" :
                "Set with Wi-Fi Connection");
            this.activity.dummyPasswordField.setText(useDummy ? "" :
                "Set with Wi-Fi Connection");
        }
        this.activity.updateApplyButton();
    }

}
