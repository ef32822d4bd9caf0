/*
 * Dialog click handler that switches the activity to the mail composer whichever button was
 * pressed; it holds no state beyond the activity.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class MessageListDialogClickListener implements DialogInterface.OnClickListener {
    final ThreadMessageListActivity activity;

    MessageListDialogClickListener(ThreadMessageListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.switchToMailComposer();
    }
}
