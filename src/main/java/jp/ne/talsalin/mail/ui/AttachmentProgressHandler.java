/*
 * Advances the attachment view's progress bar by one step every 100 ms while the bar is visible.
 * Once the bar is hidden, the chain stops because no further message is scheduled.
 */
package jp.ne.talsalin.mail.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

class AttachmentProgressHandler extends Handler {
  final AttachmentView view;
  AttachmentProgressHandler(AttachmentView view, Looper looper) {
    super(looper);
    this.view = view;
  }
  @Override
  public void handleMessage(Message msg) {
    super.handleMessage(msg);
    if (view.progressBar.getVisibility() == View.VISIBLE) {
      view.progressBar.incrementProgressBy(1);
      sendEmptyMessageDelayed(0, 100);
    }
  }
}
