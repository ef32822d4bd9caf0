/*
 * Re-evaluates the server settings apply button whenever the watched switch or checkbox changes;
 * the new checked state itself is not used.
 */
package jp.ne.talsalin.mail.ui;

import android.widget.CompoundButton;

class ServerSettingCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final ServerSettingActivity activity;

    /**
     * Constructor.
     */
    ServerSettingCheckedListener(ServerSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton switch_, boolean isChecked) {
        this.activity.updateApplyButton();
    }

}
