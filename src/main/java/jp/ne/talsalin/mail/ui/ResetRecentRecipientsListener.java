/*
 * Any click on this listener's button calls the activity's deleteRecentRecipients directly,
 * without checking which button was pressed.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class ResetRecentRecipientsListener implements DialogInterface.OnClickListener {
    final PreferenceCommonActivity activity;

    ResetRecentRecipientsListener(PreferenceCommonActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.deleteRecentRecipients();
    }
}
