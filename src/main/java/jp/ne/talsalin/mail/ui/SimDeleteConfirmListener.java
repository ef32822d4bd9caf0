/*
 * Confirmation button listener that sets the ManageSimMessages view state to 2 and then deletes
 * the messages of the cursor captured at construction.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;
import android.database.Cursor;

class SimDeleteConfirmListener implements DialogInterface.OnClickListener {

    final ManageSimMessages messages;

    final Cursor cursor;

    SimDeleteConfirmListener(ManageSimMessages messages, Cursor cursor) {
        this.messages = messages;
        this.cursor = cursor;
    }

    public void onClick(DialogInterface dialog, int which) {
        ManageSimMessages.setViewState(this.messages, 2);
        ManageSimMessages.deleteMessages(this.messages, cursor);
    }

}
