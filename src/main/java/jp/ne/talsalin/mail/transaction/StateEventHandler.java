/*
 * Runs on the given looper. what 1 carries an Intent for a network, boot or SIM event, and 2, 3
 * and 4 call the MessageUtil resend methods. Events turn into delayed resend requests through the
 * service's scheduleResend and scheduleResendFor. When mobile service is lost, the handler removes
 * its own queued resend messages, so the messages still queued decide what will be resent. After
 * every message, even an unknown one, it asks the service to stop if idle.
 */
package jp.ne.talsalin.mail.transaction;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import jp.ne.talsalin.mail.data.ContentQueryHelper;
import jp.ne.talsalin.mail.provider.MessageContract;
import jp.ne.talsalin.mail.util.MessageUtil;

/**
 * StateReceiverService's worker: what 1 handles a network / boot / SIM event,
 * 2, 3 and 4 resend the queued messages, mails or SMS.
 */
final class StateEventHandler extends Handler {
    /**
     * Five seconds between an event and the resend it triggers.
     */
    private static final long RESEND_DELAY = 5000L;

    final StateReceiverService service;

    StateEventHandler(StateReceiverService service, Looper looper) {
        super(looper);
        this.service = service;
    }

    private void handleEvent(Intent intent) {
        // A null intent gives a null action, which matches no branch, so nothing happens.
        String action = intent == null ? null : intent.getAction();
        if ("jp.ne.talsalin.decoremail.transaction.IN_SERVICE_STATE".equals(action)) {
            service.scheduleResend(RESEND_DELAY);
        } else if ("jp.ne.talsalin.decoremail.transaction.WIFI_CONNECTED".equals(action)) {
            // mail can go over Wi-Fi; SMS waits for the mobile service
            if (intent.getBooleanExtra("in_service", false)) {
                // Both mobile service and Wi-Fi are up, so every queued message can go.
                service.scheduleResend(RESEND_DELAY);
            } else if (!hasMessages(2) && !hasMessages(3)) {
                // Wi-Fi without mobile service: only mail is scheduled (3), and only if neither a
                // full resend (2) nor a mail resend (3) is already queued.
                service.scheduleResendFor(RESEND_DELAY, 3);
            }
        } else if ("jp.ne.talsalin.decoremail.transaction.OUT_SERVICE_STATE".equals(action)) {
            // Without mobile service the queued SMS resend (4) is dropped; a queued full resend
            // (2) is replaced by a mail-only one.
            removeMessages(4);
            if (hasMessages(2)) {
                removeMessages(2);
                service.scheduleResendFor(RESEND_DELAY, 3);
            }
            // The mail resend is also dropped unless the event reports Wi-Fi as connected.
            if (!intent.getBooleanExtra("wifi_connected", false)) {
                removeMessages(3);
            }
        } else if ("jp.ne.talsalin.decoremail.transaction.ON_BOOT_COMPLETED".equals(action)) {
            // sends cut off by the shutdown are queued again
            ContentValues values = new ContentValues(1);
            // Every row still at status 2 (sending) is set to 4 (queued), and then everything is
            // resent.
            values.put("status", Integer.valueOf(4));
            ContentQueryHelper.update(service, service.getContentResolver(), MessageContract.messageUri, values,
                    "status = 2", null);
            service.scheduleResend(RESEND_DELAY);
        } else if ("jp.ne.talsalin.decoremail.transaction.MOVE_ONGOING_TO_DRAFT".equals(action)) {
            service.moveOngoingToDraft(service);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                handleEvent((Intent) msg.obj);
                break;
            case 2:
                MessageUtil.resendFailedMessages(service);
                break;
            case 3:
                MessageUtil.resendFailedMail(service);
                break;
            case 4:
                MessageUtil.resendFailedSms(service);
                break;
            default:
                break;
        }
        service.stopIfIdle();
    }
}
