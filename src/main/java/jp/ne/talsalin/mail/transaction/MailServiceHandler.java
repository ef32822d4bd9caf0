/*
 * Runs queued work for MailService on the looper it is given: message 1 calls processNext, message
 * 100 stops the looper, and other codes are ignored.
 */
package jp.ne.talsalin.mail.transaction;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class MailServiceHandler extends Handler {
    final MailService service;

    public MailServiceHandler(MailService service, Looper looper) {
        super(looper);
        this.service = service;
    }

    public void scheduleProcessNext() {
        // Each call queues one message, so repeated calls run processNext once per call, in order,
        // on the looper thread.
        sendEmptyMessage(1);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                service.processNext();
                break;
            case 100:
                getLooper().quit();
                break;
            default:
                break;
        }
    }
}
