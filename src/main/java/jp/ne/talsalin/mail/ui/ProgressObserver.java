package jp.ne.talsalin.mail.ui;

import android.database.ContentObserver;
import android.os.Handler;

class ProgressObserver extends ContentObserver {
    ProgressObserver(ViewMessageActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    public void onChange(boolean selfChange) {
        ViewMessageActivity.access$1800(activity, 1);
    }

    final ViewMessageActivity activity;
}
