/*
 * Watches the activity's draft. On each change it queries the draft status, and for status 2, 3 or
 * -1 it unregisters the activity's draft observer and dismisses dialog 1. Any other status leaves
 * both in place.
 */
package jp.ne.talsalin.mail.ui;

import android.database.ContentObserver;
import android.os.Handler;

class DraftObserver extends ContentObserver {

    final DraftMessageListActivity activity;

    DraftObserver(DraftMessageListActivity a, Handler h) {
        super(h);
        activity = a;
    }

    @Override
    public void onChange(boolean selfChange) {
        int status = activity.queryDraftStatus(activity, activity.draftUri);
        if (status == 2
                || status == 3
                || status == -1) {
            activity.getContentResolver().unregisterContentObserver(activity.draftObserver);
            activity.dismissDialog(1);
        }
    }

}
