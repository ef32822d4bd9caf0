/*
 * On BOOT_COMPLETED, starts StateReceiverService with exactly one action. That action is
 * MOVE_ONGOING_TO_DRAFT when handleSimChange sees a new SIM serial and ON_BOOT_COMPLETED
 * otherwise; all other broadcasts are ignored.
 */
package jp.ne.talsalin.mail.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class SystemStateReceiver extends BroadcastReceiver {

    private boolean handleSimChange(Context context) {
        TelephonyManager tmgr = (TelephonyManager) context.getSystemService("phone");
        if (tmgr.getSimState() != 1) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // With the key unset, any non-empty current serial counts as a change.
            String lastSimSerial = prefs.getString("pref_key_local_sim_serial_number", "");
            String currentSimSerial = tmgr.getSimSerialNumber();
            // A null or empty current serial never counts as a change, so the stored serial and
            // phone number stay as they are.
            if ((!TextUtils.isEmpty(currentSimSerial))
                    && (!currentSimSerial.equals(lastSimSerial))) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("pref_key_local_sim_serial_number", currentSimSerial);
                // The cached phone number is removed along with recording the new serial, and
                // commit writes both synchronously before the service is started.
                editor.remove("pref_key_local_phone_number");
                editor.commit();

                Intent service = new Intent(context, StateReceiverService.class);
                service.setAction("jp.ne.talsalin.decoremail.transaction.MOVE_ONGOING_TO_DRAFT");
                context.startService(service);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            if (handleSimChange(context)) {
                return;
            }

            Intent service = new Intent(context, StateReceiverService.class);
            service.setAction("jp.ne.talsalin.decoremail.transaction.ON_BOOT_COMPLETED");
            context.startService(service);
        }
    }
}
