/*
 * Content observer that calls checkSendStatus on its WorkingMessage for each change notification,
 * on the given handler's thread.
 */
package jp.ne.talsalin.mail.draft;

import android.database.ContentObserver;
import android.os.Handler;

class SendStatusObserver extends ContentObserver {
    private final WorkingMessage message;

    SendStatusObserver(WorkingMessage message, Handler handler) {
        super(handler);
        this.message = message;
    }

    @Override
    public void onChange(boolean selfChange) {
        message.checkSendStatus();
    }
}
