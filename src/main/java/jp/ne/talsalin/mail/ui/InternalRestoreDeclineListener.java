/*
 * On a click, clears the activity's restore mode and then calls finishOrLaunchList with false, in
 * that order, whatever button index is passed.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class InternalRestoreDeclineListener implements DialogInterface.OnClickListener {
    final PreferenceCommonActivity activity;

    InternalRestoreDeclineListener(PreferenceCommonActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.resetRestoreMode();
        activity.finishOrLaunchList(false);
    }
}
