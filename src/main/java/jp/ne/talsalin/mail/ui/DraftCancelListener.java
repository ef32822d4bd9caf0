package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

/**
 * When the dialog is cancelled, unregisters the activity's draft ContentObserver so draft changes
 * are no longer watched.
 */
class DraftCancelListener implements DialogInterface.OnCancelListener {

    final DraftMessageListActivity activity;

    DraftCancelListener(DraftMessageListActivity a) {
        activity = a;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.getContentResolver().unregisterContentObserver(activity.draftObserver);
    }

}
