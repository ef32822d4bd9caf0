/*
 * Timer task that cancels its owning transaction with cancel type 2 when it fires.
 */
package jp.ne.talsalin.mail.transaction;

import java.util.TimerTask;

class CancelTimerTask extends TimerTask
{
  final MailTransaction owner;

  CancelTimerTask(final MailTransaction owner)
  {
    this.owner = owner;
  }

  @Override
  public void run()
  {
    owner.cancel(2);
  }
}
