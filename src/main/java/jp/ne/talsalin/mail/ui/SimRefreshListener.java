/*
 * Dialog button listener that sets the ManageSimMessages view state to 2, deletes all messages
 * through the screen, then sets state 1.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class SimRefreshListener implements DialogInterface.OnClickListener {

    final ManageSimMessages messages;

    SimRefreshListener(ManageSimMessages messages) {
        this.messages = messages;
    }

    public void onClick(DialogInterface dialog, int which) {
        ManageSimMessages.setViewState(this.messages, 2);
        this.messages.deleteAllMessages();
        ManageSimMessages.setViewState(this.messages, 1);
    }

}
