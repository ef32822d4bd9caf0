/*
 * Feeds telephony service-state callbacks into NetworkStateMonitor. It stores each raw state and
 * starts StateReceiverService only when the monitor's inService flag flips, using an in-service or
 * out-of-service action.
 */
package jp.ne.talsalin.mail.util;

import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

import jp.ne.talsalin.mail.transaction.StateReceiverService;

class ServiceStateListener extends PhoneStateListener {

    final NetworkStateMonitor mMonitor;
    
    ServiceStateListener(NetworkStateMonitor monitor) {
        super();
        mMonitor = monitor;
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        mMonitor.serviceState = serviceState.getState();
        // Every state other than STATE_IN_SERVICE, such as emergency-only or power-off, counts as
        // out of service.
        if (mMonitor.serviceState == ServiceState.STATE_IN_SERVICE) {
            // Checking the flag first means repeated in-service callbacks send nothing; only the
            // first one after a drop does.
            if(!mMonitor.inService) {
                mMonitor.inService = true;
                Intent i = new Intent(mMonitor.context, StateReceiverService.class);
                i.setAction("jp.ne.talsalin.decoremail.transaction.IN_SERVICE_STATE");
                mMonitor.context.startService(i);
                Logger.log("Mail.app", "Service state changes to in service. WiFi connected: "+mMonitor.wifiConnected);
            }
        } else {
            if(mMonitor.inService) {
                mMonitor.inService = false;
                Intent i = new Intent(mMonitor.context, StateReceiverService.class);
                // Only the out-of-service intent carries the current Wi-Fi flag.
                i.putExtra("wifi_connected", mMonitor.wifiConnected);
                i.setAction("jp.ne.talsalin.decoremail.transaction.OUT_SERVICE_STATE");
                mMonitor.context.startService(i);
                Logger.log("Mail.app", "Service state changes to out of service.  WiFi connected: "+mMonitor.wifiConnected);
            }
        }
    }
}
