/*
 * On each change notification, delivered on the given handler, requeries the activity's cursor and
 * only then refreshes the new mail retrieve status, so the status reads fresh rows.
 */
package jp.ne.talsalin.mail.ui;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Updates the screen when the mail list changes.
 */
class MailListObserver extends ContentObserver {
    final BaseMailOperateListActivity activity;

    MailListObserver(BaseMailOperateListActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    @Override
    public void onChange(boolean selfChange) {
        activity.cursor.requery();
        activity.updateNewMailRetrieveStatus();
    }
}
