/*
 * On any change to the observed content, requeries the activity's list cursor and then refreshes
 * its delete status, in that order.
 */
package jp.ne.talsalin.mail.ui;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Updates the list screen when the server delete status changes.
 */
class MessageListContentObserver extends ContentObserver {
    final MessageListActivity activity;

    MessageListContentObserver(MessageListActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    @Override
    public void onChange(boolean selfChange) {
        activity.listCursor.requery();
        activity.refreshDeleteStatus();
    }
}
