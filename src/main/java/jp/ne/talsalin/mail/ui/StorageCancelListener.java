/*
 * Dialog button handler that first cancels the capacity request and then ends the storage query on
 * the check storage screen, in that order.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class StorageCancelListener implements DialogInterface.OnClickListener {
    StorageCancelListener(CheckStorageActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.cancelAcquireCapacity();
        activity.finishStorageQuery();
    }

    final CheckStorageActivity activity;
}
