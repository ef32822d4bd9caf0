/*
 * Content observer that, on any change, requeries the activity's storageCursor before refreshing
 * the storage UI, so the refresh reads the new rows.
 */
package jp.ne.talsalin.mail.ui;

import android.database.ContentObserver;
import android.os.Handler;

class StorageStatusObserver extends ContentObserver {
    StorageStatusObserver(CheckStorageActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    public void onChange(boolean selfChange) {
        activity.storageCursor.requery();
        activity.refreshStorageUi();
    }

    final CheckStorageActivity activity;
}
