/*
 * Any click on this listener's button, whatever its index, calls the activity's resetPreinstall
 * with no further check.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class ResetPreinstallConfirmListener implements DialogInterface.OnClickListener {
    final PreferenceCommonActivity activity;

    ResetPreinstallConfirmListener(PreferenceCommonActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.resetPreinstall();
    }
}
