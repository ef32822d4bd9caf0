package jp.ne.talsalin.mail.transaction;

import android.os.Handler;

/**
 * SmsReceiverService's main-thread handler for SMS send results.
 */
final class ResultHandler extends Handler {
    /**
     * Only keeps the service; messages are handled by the base class.
     */
    final SmsReceiverService service;

    ResultHandler(SmsReceiverService service) {
        this.service = service;
    }
}
