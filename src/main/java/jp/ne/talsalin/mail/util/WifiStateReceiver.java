/*
 * Watches connectivity broadcasts for NetworkStateMonitor and reacts only to Wi-Fi. It keeps the
 * monitor's wifiConnected flag current and starts StateReceiverService when Wi-Fi comes up. It
 * also starts the service when Wi-Fi drops while telephony is out of service.
 */
package jp.ne.talsalin.mail.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import jp.ne.talsalin.mail.transaction.StateReceiverService;

class WifiStateReceiver extends BroadcastReceiver {

    final NetworkStateMonitor mMonitor;
    
    WifiStateReceiver(NetworkStateMonitor monitor) {
        super();
        mMonitor = monitor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(
                ConnectivityManager.EXTRA_NETWORK_INFO);
            // Broadcasts with no network info, or about other network types, return early, so
            // mobile data changes never touch the Wi-Fi flag.
            if (networkInfo == null
                || ConnectivityManager.TYPE_WIFI != networkInfo.getType()) {
                return;
            }
            // Only a network that is both available and connected counts as up; states such as
            // connecting or disconnecting are handled as down.
            if (networkInfo.isAvailable() && networkInfo.isConnected()) {
                // The flag means repeated connected broadcasts send nothing after the first.
                if(!mMonitor.wifiConnected) {
                    mMonitor.wifiConnected = true;
                    Intent i = new Intent(mMonitor.context, StateReceiverService.class);
                    i.putExtra("in_service", mMonitor.inService);
                    i.setAction("jp.ne.talsalin.decoremail.transaction.WIFI_CONNECTED");
                    mMonitor.context.startService(i);
                    Logger.log("Mail.app", "Wifi state change to be connected. Service state in service: "+mMonitor.inService);
                }
            } else {
                if(mMonitor.wifiConnected) {
                    mMonitor.wifiConnected = false;
                    // With telephony in service, losing Wi-Fi only clears the flag; with telephony
                    // out of service, the same out-of-service action the listener uses is sent.
                    if(!mMonitor.inService) {
                        Intent i = new Intent(mMonitor.context, StateReceiverService.class);
                        i.setAction("jp.ne.talsalin.decoremail.transaction.OUT_SERVICE_STATE");
                        mMonitor.context.startService(i);
                        Logger.log("Mail.app", "Wifi state change to be disconnected. Service state in service: false");
                    }
                }
            }
        }
    }
}
