/*
 * Turns restore broadcasts into calls on the owning PreferenceCommonActivity so the settings
 * screen tracks a restore as it runs. A start broadcast opens dialog 14 with the message count,
 * and each process broadcast advances its progress. A finish broadcast opens dialog 11 or 12 and
 * records the same dialog as pending.
 */
package jp.ne.talsalin.mail.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Follows a running restore: its start (message count), each restored message
 * and its end; stops it when airplane mode is turned off.
 */
class RestoreStopReceiver extends BroadcastReceiver {
    final PreferenceCommonActivity activity;

    RestoreStopReceiver(PreferenceCommonActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("jp.ne.talsalin.mail.RESTORE_MESSAGES_START".equals(action)) {
            Bundle args = new Bundle();
            // A start broadcast without the progress_max extra passes -1 to dialog 14.
            args.putInt("progress_max", intent.getIntExtra("progress_max", -1));
            activity.showDialog(14, args);
        } else if ("jp.ne.talsalin.mail.RESTORE_MESSAGES_PROCESS".equals(action)) {
            activity.incrementProgress();
        } else if ("jp.ne.talsalin.mail.RESTORE_MESSAGES_FINISH".equals(action)) {
            String result = intent.getStringExtra("restore_result");
            // A finish with no restore_result takes the dialog 11 path; any result text, even an
            // empty one, goes to alert 12 with that text.
            if (result == null) {
                activity.showDialog(11);
                activity.setPendingDialog(11, null);
            } else {
                activity.showAlertDialog(12, result);
                activity.setPendingDialog(12, result);
            }
        } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
            // A missing state extra reads as false, so it counts as airplane mode off and stops
            // the restore.
            if (!intent.getBooleanExtra("state", false)) {
                activity.stopRestore();
            }
        }
    }
}
