/*
 * Tracks telephony service state and Wi-Fi connectivity as one process-wide instance. initialize
 * must run with a Context before getInstance, which otherwise throws, and later initialize calls
 * are ignored. The constructor registers a service-state listener and a connectivity receiver.
 * Each holds this monitor and writes its package-private fields.
 */
package jp.ne.talsalin.mail.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class NetworkStateMonitor {

    private static NetworkStateMonitor instance;

    Context context;

    boolean inService;
    boolean wifiConnected;
    /**
     * Holds the last raw ServiceState code set by the listener; before the first callback it is 0,
     * which is the value of STATE_IN_SERVICE.
     */
    int serviceState;

    private final PhoneStateListener phoneListener = new ServiceStateListener(this);
    private BroadcastReceiver connectivityReceiver = new WifiStateReceiver(this);

    private NetworkStateMonitor(Context context) {
        this.context = context;

        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(phoneListener, PhoneStateListener.LISTEN_SERVICE_STATE);

        IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        this.context.registerReceiver(connectivityReceiver, connectivityFilter);
    }

    public static NetworkStateMonitor getInstance() {
        if(instance==null) {
            throw new IllegalStateException("Uninitialized.");
        }

        return instance;
    }

    public static void initialize(Context context) {
        if(instance==null) {
            instance = new NetworkStateMonitor(context);
        }
    }
    
    public int getServiceState() {
        return serviceState;
    }
}
