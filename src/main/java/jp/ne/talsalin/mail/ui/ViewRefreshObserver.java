/*
 * Content observer that calls the activity's refreshView on each change delivered through the
 * given Handler. The selfChange flag is ignored.
 */
package jp.ne.talsalin.mail.ui;

import android.database.ContentObserver;
import android.os.Handler;

class ViewRefreshObserver extends ContentObserver {
    ViewRefreshObserver(ViewMessageActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    public void onChange(boolean selfChange) {
        activity.refreshView();
    }

    final ViewMessageActivity activity;
}
