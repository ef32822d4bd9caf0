/*
 * On every change notification, whether or not it is a self change, sets the ManageSimMessages
 * view state to 2 and then reloads the messages.
 */
package jp.ne.talsalin.mail.ui;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * ContentObserver to detect changes to the sim messages automatically.
 */
class SimMessagesObserver extends ContentObserver {

    final ManageSimMessages messages;

    SimMessagesObserver(ManageSimMessages messages, Handler handler) {
        super(handler);
        this.messages = messages;
    }

    public void onChange(boolean selfChange) {
        ManageSimMessages.setViewState(this.messages, 2);
        messages.refreshMessages();
    }

}
