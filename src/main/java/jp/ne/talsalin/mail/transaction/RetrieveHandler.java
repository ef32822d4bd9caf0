/*
 * Handler bound to the given looper; for what 1 it shows a notification with obj as its text,
 * which may be null, and it ignores every other code.
 */
package jp.ne.talsalin.mail.transaction;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class RetrieveHandler extends Handler {

  final RetrieveMailTransaction owner;

  public RetrieveHandler(RetrieveMailTransaction owner, Looper looper) {
    super(looper);
    this.owner = owner;
  }

  @Override
  public void handleMessage(Message msg) {
    switch (msg.what) {
      case 1: {
        NotificationHelper.showMessage(this.owner.context.getApplicationContext(), (String) msg.obj);
      }
    }
  }
}
