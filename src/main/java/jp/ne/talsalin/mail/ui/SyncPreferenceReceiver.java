package jp.ne.talsalin.mail.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Settings changed elsewhere while the screen was paused: reload them on resume.
 */
class SyncPreferenceReceiver extends BroadcastReceiver {
    final PreferenceCommonActivity activity;

    SyncPreferenceReceiver(PreferenceCommonActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only sets the flag; the reload itself does not happen here.
        activity.preferencesChangedExternally = true;
    }
}
