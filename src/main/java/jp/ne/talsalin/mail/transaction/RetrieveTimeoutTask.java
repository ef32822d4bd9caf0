/*
 * TimerTask that cancels its RetrieveMailTransaction with code 3 when the scheduled timeout fires.
 */
package jp.ne.talsalin.mail.transaction;

import java.util.TimerTask;

class RetrieveTimeoutTask extends TimerTask {

  final RetrieveMailTransaction owner;

  RetrieveTimeoutTask(RetrieveMailTransaction transaction) {
    this.owner = transaction;
  }

  @Override
  public void run() {
    owner.cancel(3);
  }
}
