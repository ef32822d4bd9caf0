/*
 * Dialog button handler that asks the activity to delete the local message with argument 7,
 * whichever button was clicked.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class StorageFullDialogListener implements android.content.DialogInterface.OnClickListener {
    StorageFullDialogListener(ViewMessageActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.deleteLocalMessage(7);
    }

    final ViewMessageActivity activity;
}
