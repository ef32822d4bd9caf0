/*
 * Reads the stored has_new_mail flag from the given preferences, treating a missing key as false,
 * and passes it to the activity to show or hide the new mail icon.
 */
package jp.ne.talsalin.mail.ui;

import android.content.SharedPreferences;

/**
 * Shows the new mail icon according to the saved preference.
 */
class NewMailPreferenceRunnable implements Runnable {
    final BaseMailOperateListActivity activity;
    final SharedPreferences preferences;

    NewMailPreferenceRunnable(BaseMailOperateListActivity activity,
            SharedPreferences preferences) {
        this.activity = activity;
        this.preferences = preferences;
    }

    @Override
    public void run() {
        activity.showNewMailIcon(preferences.getBoolean
                ("has_new_mail",
                        false));
    }
}
