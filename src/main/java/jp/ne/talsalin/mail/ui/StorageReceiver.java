package jp.ne.talsalin.mail.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Shows or hides the low storage warning when the device storage state changes.
 */
class StorageReceiver extends BroadcastReceiver {
    final BaseModeActivity activity;

    StorageReceiver(BaseModeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any broadcast this receiver is registered for refreshes the warning; the intent itself
        // is not read.
        activity.updateStorageWarning();
    }
}
