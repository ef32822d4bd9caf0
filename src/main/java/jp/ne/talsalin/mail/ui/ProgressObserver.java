/*
 * Content observer that restarts the activity's message query with argument 1 whenever the watched
 * content changes, dispatched through the given Handler.
 */
package jp.ne.talsalin.mail.ui;

import android.database.ContentObserver;
import android.os.Handler;

class ProgressObserver extends ContentObserver {
    ProgressObserver(ViewMessageActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    public void onChange(boolean selfChange) {
        activity.startMessageQuery(1);
    }

    final ViewMessageActivity activity;
}
