/*
 * Dialog button handler that only unregisters the activity's draft observer, leaving the draft
 * itself as it is.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class DraftDismissListener implements DialogInterface.OnClickListener {

    final DraftMessageListActivity activity;

    DraftDismissListener(DraftMessageListActivity a) {
        activity = a;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.getContentResolver().unregisterContentObserver(activity.draftObserver);
    }

}
