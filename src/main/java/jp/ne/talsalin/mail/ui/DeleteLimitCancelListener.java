/*
 * Cancel handler of the auto-delete confirmation: puts the auto-delete checkbox back to the last
 * confirmed state, undoing the change the user just made.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class DeleteLimitCancelListener implements DialogInterface.OnClickListener {
    final PreferenceCommonActivity activity;

    DeleteLimitCancelListener(PreferenceCommonActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.autoDeletePref.setChecked(activity.confirmedAutoDelete);
    }
}
