/*
 * Rewrites the Wi-Fi setup preference summary as two lines. The first says connected or
 * disconnected, read from the pref_key_wifi_user_set_up flag, which counts as false when absent.
 * The second is the fixed connection summary text.
 */
package jp.ne.talsalin.mail.ui;

import android.content.SharedPreferences;

import jp.ne.talsalin.mail.R;

class WifiStatusUpdater implements Runnable {
  final PreferenceSendRecvActivity activity;
  WifiStatusUpdater(PreferenceSendRecvActivity activity) {
    this.activity = activity;
  }
  @Override
  public void run() {
    SharedPreferences sp = activity.mWifiSetup.getSharedPreferences();
    boolean wifiSetUp = sp.getBoolean("pref_key_wifi_user_set_up", false);
    String summary = wifiSetUp ?
        activity.getString(R.string.wifi_connected) :
        activity.getString(R.string.wifi_disconnected);
    summary += "\n" + activity.getString(R.string.pref_summary_wifi_connection);
    activity.mWifiSetup.setSummary(summary);
  }
}
