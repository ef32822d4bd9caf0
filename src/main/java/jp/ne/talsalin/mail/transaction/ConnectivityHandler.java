/*
 * Keeps a mobile network feature request alive from the handler thread that startMobileData
 * creates. startKeepAlive queues message 1 after 30 seconds. Each time it is handled, the feature
 * is requested again, and the message is queued again only while the result is 0, so any other
 * result ends the cycle. stopKeepAlive drops pending requests and sends 100, which quits the
 * looper and ends the thread.
 */
package jp.ne.talsalin.mail.transaction;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import jp.ne.talsalin.mail.util.Logger;

final class ConnectivityHandler extends Handler
{
  final MailTransaction owner;

  public ConnectivityHandler(MailTransaction owner, Looper looper)
  {
    super(looper);
    this.owner = owner;
  }

  public void startKeepAlive() {
    Logger.log("Mail.transaction", 
      "Start insure mobile data connectivity by continually start using network MMS feature.");
    sendMessageDelayed(obtainMessage(1), 30000L);
  }

  public void stopKeepAlive()
  {
    Logger.log("Mail.transaction", "Stop insure mobile data connectivity");
    // Removing first keeps a queued request from running after the quit message.
    removeMessages(1);
    sendEmptyMessage(100);
  }

  @Override
  public void handleMessage(Message msg)
  {
    switch (msg.what) {
    case 1:
      Logger.log("Mail.transaction", 
        "handle EVENT_CONTINUE_MOBILE_DATA_CONNECTIVITY event...");
      int resultCode = owner.connectivityManager.startUsingNetworkFeature(0, "enableMMS");
      if (resultCode != 0)
      {
        Logger.log("Mail.transaction", "Extending Mobile MMS Data connectivity returned " + resultCode + 
          " instead of APN_ALREADY_ACTIVE");
        return;
      }
      sendMessageDelayed(obtainMessage(1), 30000L);
      break;
    case 100:
      getLooper().quit();
      break;
    default:
      Log.w("MailTransaction", "what=" + msg.what); 
    }
  }
}
