/*
 * Reacts when mobile service leaves the in-service state: a thread blocked in waitNetworkChange is
 * woken to re-check; otherwise a transaction whose activeNetworkType is 0 stops listening and is
 * cancelled with type 2.
 */
package jp.ne.talsalin.mail.transaction;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

import jp.ne.talsalin.mail.util.Logger;

class PhoneStateMonitor extends PhoneStateListener
{
  final MailTransaction owner;

  PhoneStateMonitor(MailTransaction owner)
  {
    this.owner = owner;
  }

  @Override
  public void onServiceStateChanged(ServiceState serviceState)
  {
    // State 0 is in service; any other state takes the branches below.
    boolean inService = serviceState.getState() == 0;
    if (!inService)
      if (owner.networkWaitLock != null) {
        Logger.log("Mail.transaction", 
          "Mobile out of service, notify waiting network changed!");
        synchronized (owner.networkWaitLock) {
          owner.networkWaitLock.notifyAll();

        }

      }
      else if (owner.activeNetworkType == 0) {
        Logger.log("Mail.transaction", 
          "Mobile out of service, transaction active network type is mobile, cancel transaction!");
        owner.stopListenDataState();
        owner.cancel(2);
      }
  }
}
