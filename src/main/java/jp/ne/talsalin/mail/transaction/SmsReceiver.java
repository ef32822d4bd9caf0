/*
 * Forwards SMS-related broadcasts to SmsReceiverService by retargeting the received intent, adding
 * the result code as "result", and starting the service under one static partial wake lock. That
 * lock is also used by PrivilegedSmsReceiver and MessageStatusReceiver. The service gives it back
 * through releaseWakeLockIfStopped.
 */
package jp.ne.talsalin.mail.transaction;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.util.Log;

public class SmsReceiver extends BroadcastReceiver {
    static WakeLock wakeLock;
    /**
     * Serializes lock creation, the acquire-and-start pair, and the stop-and-release pair across
     * every caller in the process.
     */
    static final Object lock = new Object();

    /**
     * The lock is released only when stopSelfResult succeeds, meaning startId is the newest start
     * id. Because the lock is not reference counted, one release drops it. If no lock was ever
     * created, the service is not stopped either.
     */
    public static void releaseWakeLockIfStopped(Service service, int startId) {
        synchronized (lock) {
            if (null != wakeLock) {
                if (service.stopSelfResult(startId)) {
                    wakeLock.release();
                }
            }
        }
    }

    public static void acquireAndStart(Context context, Intent intent) {
        synchronized (lock) {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "StartingAlertService");
                wakeLock.setReferenceCounted(false);
            }
            wakeLock.acquire();
            context.startService(intent);
        }
    }

    protected void handleReceive(Context context, Intent intent, boolean isPrivileged) {
        Log.d("SmsReceiver", "Receive intent " + intent.getAction() + " with result code " + getResultCode());
        // The unprivileged path forwards every action except SMS_RECEIVED. The privileged path
        // forwards all actions.
        if (isPrivileged || !intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            intent.setClass(context, SmsReceiverService.class);
            intent.putExtra("result", getResultCode());
            acquireAndStart(context, intent);

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            boolean sprintSpecificEnabled =
                    sp.getBoolean("pref_key_disable_preinstalled_message", false);
            // An ordered broadcast is aborted only when the disable-preinstalled preference is
            // true, so lower-priority receivers never get it.
            if (sprintSpecificEnabled && isOrderedBroadcast()) {
                abortBroadcast();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        handleReceive(context, intent, false);
    }
}
