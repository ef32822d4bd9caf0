/*
 * Dialog button handler that calls the activity's finishLoadingPreferences for any button it is
 * bound to, since which is not read.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class RestoreSuccessFinishListener implements DialogInterface.OnClickListener {
    final PreferenceCommonActivity activity;

    RestoreSuccessFinishListener(PreferenceCommonActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finishLoadingPreferences();
    }
}
