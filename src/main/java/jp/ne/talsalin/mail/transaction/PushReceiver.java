/*
 * Handles MMS WAP push broadcasts by holding a five-second partial wake lock and starting
 * MailService with HANDLE_PUSH_MESSAGE. The broadcast is skipped under the opposite condition to
 * PrivilegedSmsReceiver: SSL disabled and isShModel true. When the disable-preinstalled preference
 * is set, an ordered broadcast is aborted so lower-priority receivers never get it.
 */
package jp.ne.talsalin.mail.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;

import jp.ne.talsalin.mail.MailConfig;
import jp.ne.talsalin.mail.util.MessageUtil;

/**
 * PushReceiver receives incoming PUSH messages from MMSC. 
 */
public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!MailConfig.isSslEnabled()
                && MessageUtil.isShModel()) {
            return;
        }
        if (intent.getAction().equals("android.provider.Telephony.WAP_PUSH_RECEIVED")
                && "application/vnd.wap.mms-message".equals(intent.getType())) {
            PowerManager powerMgr = (PowerManager) context.getSystemService(
                    Context.POWER_SERVICE);
            WakeLock wakelock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "Decoremail PushReceiver");
            // The timed acquire releases itself after 5000 ms, so no release call is needed.
            wakelock.acquire(5000);
            Intent push = new Intent(context, MailService.class);
            push.setAction("jp.ne.talsalin.decoremail.HANDLE_PUSH_MESSAGE");
            // Copying all extras passes along the "data" byte array that MailService hands to
            // PushRequest.
            push.putExtras(intent);
            context.startService(push);

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
             boolean sprintSpecificEnabled = sp.getBoolean("pref_key_disable_preinstalled_message", false);
             if (sprintSpecificEnabled && isOrderedBroadcast()) {
                 abortBroadcast();
             }
        }
    }
}
