/*
 * Re-checks the Wi-Fi setup status whenever the observed content changes, on the thread of the
 * handler it was built with.
 */
package jp.ne.talsalin.mail.ui;

import android.database.ContentObserver;
import android.os.Handler;

class SendRecvObserver extends ContentObserver {
  final PreferenceSendRecvActivity activity;
  SendRecvObserver(PreferenceSendRecvActivity activity, Handler handler) {
    super(handler);
    this.activity = activity;
  }
  @Override
  public void onChange(boolean selfChange) {
    activity.checkWifiSetupStatus();
  }
}
