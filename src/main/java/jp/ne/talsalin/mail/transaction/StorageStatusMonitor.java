/*
 * Tracks device storage state from the low and OK broadcasts in a static flag that isLowStorage
 * exposes. A low-storage notice is posted when storage runs low, and notification state is
 * refreshed when it recovers.
 */
package jp.ne.talsalin.mail.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StorageStatusMonitor extends BroadcastReceiver {
    /**
     * Static, so the value is shared across receiver instances and starts false again in a new
     * process.
     */
    private static boolean lowStorage;
    static {
        lowStorage = false;
    }

    private synchronized void setLowStorage(boolean status) {
        lowStorage = status;
    }

    public static synchronized boolean isLowStorage() {
        return lowStorage;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.DEVICE_STORAGE_LOW")) {
            setLowStorage(true);
            NotificationHelper.notifyStorageLow(context);
        } else if (intent.getAction().equals("android.intent.action.DEVICE_STORAGE_OK")) {
            setLowStorage(false);
            NotificationHelper.updateNotificationState(context, 125);
        }
    }
}
