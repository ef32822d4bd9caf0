/*
 * Stores the tapped item index in the activity's shared selectedIndex field, where
 * InternalRestoreConfirmListener reads it to pick a file name from its array.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class InternalRestoreChoiceListener implements DialogInterface.OnClickListener {
    final PreferenceCommonActivity activity;

    InternalRestoreChoiceListener(PreferenceCommonActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.selectedIndex = which;
    }
}
