/*
 * On a click, the settings are cleared, the preference screen is rebuilt, and a broadcast asks for
 * the common preferences to be synced, in that order, so the broadcast goes out after the new
 * values are in place.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Clears the settings (keeping the account and internal state) and reloads the screen.
 */
class RestoreDefaultConfirmListener implements DialogInterface.OnClickListener {
    final PreferenceCommonActivity activity;

    RestoreDefaultConfirmListener(PreferenceCommonActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PreferenceCommonActivity.clearPreferencesExceptKept(activity, false, true);
        activity.resetPreferenceScreen();
        activity.sendBroadcast(new Intent(
                "jp.ne.talsalin.decoremail.NEED_SYNC_PREFERENCE_COMMON"));
    }
}
