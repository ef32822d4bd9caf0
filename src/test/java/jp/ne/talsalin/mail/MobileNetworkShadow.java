package jp.ne.talsalin.mail;

import android.net.ConnectivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * The phone's mobile network, which Robolectric leaves out: the carrier's MMS network feature is
 * already active and every host is routed over it. Installed for every test (robolectric.properties);
 * Robolectric's own connected TYPE_MOBILE network stands beside it.
 */
@Implements(ConnectivityManager.class)
public class MobileNetworkShadow extends ShadowConnectivityManager {

    @Implementation
    protected int startUsingNetworkFeature(int networkType, String feature) {
        // The feature is reported already active, so it never has to be brought up.
        return 0; // APN_ALREADY_ACTIVE
    }

    @Implementation
    protected boolean requestRouteToHost(int networkType, int hostAddress) {
        // Every route request succeeds, whatever the host.
        return true;
    }
}
