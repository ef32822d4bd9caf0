/*
 * Content observer that passes each change notification to the activity's onMessageChanged through
 * the given Handler. The selfChange flag is ignored.
 */
package jp.ne.talsalin.mail.ui;

import android.database.ContentObserver;
import android.os.Handler;

class MessageChangeObserver extends ContentObserver {
    MessageChangeObserver(ViewMessageActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    public void onChange(boolean selfChange) {
        activity.onMessageChanged();
    }

    final ViewMessageActivity activity;
}
