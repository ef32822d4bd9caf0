/*
 * Ties the enabled state of the user name and password fields to a check box: both become editable
 * when it is checked and both are disabled when it is cleared.
 */
package jp.ne.talsalin.mail.ui;

import android.widget.CompoundButton;

/**
 * Enables the input fields only when the check is on.
 */
class ServerAuthCheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    final WifiAuthServerSettingActivity activity;

    ServerAuthCheckChangeListener(WifiAuthServerSettingActivity activity) {
        this.activity = activity;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Both fields always follow isChecked together, so this listener never enables one without
        // the other.
        if (isChecked) {
            activity.userNameEdit.setEnabled(true);
            activity.passwordEdit.setEnabled(true);
        } else {
            activity.userNameEdit.setEnabled(false);
            activity.passwordEdit.setEnabled(false);
        }
    }
}
