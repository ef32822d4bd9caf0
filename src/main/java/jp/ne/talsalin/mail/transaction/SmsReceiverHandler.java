/*
 * Runs on the service's background looper. Each message holds an intent in obj and a start id in
 * arg1, and the intent's action picks which SmsReceiverService handler runs.
 */
package jp.ne.talsalin.mail.transaction;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class SmsReceiverHandler extends Handler {
    final SmsReceiverService service;

    public SmsReceiverHandler(SmsReceiverService svc, Looper looper) {
        super(looper);
        this.service = svc;
    }

    @Override
    public void handleMessage(Message msg) {
        int serviceId = msg.arg1;
        Intent intent = (Intent) msg.obj;
        if (intent != null) {
            String action = intent.getAction();

            // The first matching action wins, and a null intent or an unrecognised action runs no
            // handler at all.
            if ("jp.ne.talsalin.decoremail.transaction.MESSAGE_SENT".equals(intent.getAction())) {
                service.handleSendResult(intent);
            } else if ("android.provider.Telephony.SMS_RECEIVED".equals(action))
                service.handleSmsReceived(intent);
            else if ("jp.ne.talsalin.mail.transaction.MESSAGE_STATUS_RECEIVED".equals(action))
                service.handleDeliveryReport(intent);
            else if ("jp.ne.talsalin.decoremail.transaction.SEND_SMS".equals(action))
                service.handleResend(intent);
        }

        // Runs after every message, handled or not, so each start id reaches the wake lock
        // release.
        SmsReceiver.releaseWakeLockIfStopped(service, serviceId);
    }
}
