/*
 * On each change, requeries the activity's delete-status cursor before checking the delete status,
 * so the check reads the new data.
 */
package jp.ne.talsalin.mail.ui;

import android.database.ContentObserver;
import android.os.Handler;

class RequeryObserver extends ContentObserver {
    RequeryObserver(ViewMessageActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    public void onChange(boolean selfChange) {
        activity.deleteStatusCursor.requery();
        activity.checkDeleteStatus();
    }

    final ViewMessageActivity activity;
}
