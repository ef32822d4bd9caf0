/*
 * On each content change, delivered on the given handler, requeries the activity's delete cursor
 * and then refreshes the server delete status, so the status is computed from the requeried rows.
 */
package jp.ne.talsalin.mail.ui;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Method to update the screen if server deletion arrives
 */
class ServerMailCountObserver extends ContentObserver {
    final BaseServerMailOperateListActivity activity;

    ServerMailCountObserver(BaseServerMailOperateListActivity activity,
            Handler handler) {
        super(handler);
        this.activity = activity;
    }

    @Override
    public void onChange(boolean selfChange) {
        activity.deleteCursor.requery();
        activity.updateServerDeleteStatus();
    }
}
