/*
 * Forwards every content-change notification to the activity's checkWifiSetupResult, running
 * onChange on the Handler given to the constructor.
 */
package jp.ne.talsalin.mail.ui;

import android.database.ContentObserver;
import android.os.Handler;

class ActivityRefreshObserver extends ContentObserver {
    final MessageMainActivity activity;

    ActivityRefreshObserver(MessageMainActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    @Override
    public void onChange(boolean selfChange) {
        activity.checkWifiSetupResult();
    }
}
