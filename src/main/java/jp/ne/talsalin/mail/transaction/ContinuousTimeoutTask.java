/*
 * TimerTask that cancels its ContinuousReceiveTransaction with code 3 when the scheduled timeout
 * fires.
 */
package jp.ne.talsalin.mail.transaction;

import java.util.TimerTask;

class ContinuousTimeoutTask extends TimerTask {

  final ContinuousReceiveTransaction owner;

  ContinuousTimeoutTask(ContinuousReceiveTransaction transaction) {
    this.owner = transaction;
  }

  @Override
  public void run() {
    owner.cancel(3);
  }
}
