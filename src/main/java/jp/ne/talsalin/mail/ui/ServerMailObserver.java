package jp.ne.talsalin.mail.ui;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Method to update the screen if new mail to server arrives
 */
class ServerMailObserver extends ContentObserver {
    final BaseServerMailOperateListActivity activity;

    ServerMailObserver(BaseServerMailOperateListActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    @Override
    public void onChange(boolean selfChange) {
        // retrieveCursor is requeried first so that updateServerRetrieveStatus reads the new rows.
        activity.retrieveCursor.requery();
        activity.updateServerRetrieveStatus();
    }
}
