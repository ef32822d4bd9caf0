package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

/**
 * Forgets the messages chosen for deletion.
 */
class EmptyDialogClickListener implements DialogInterface.OnClickListener {
    final MessageListActivity activity;

    EmptyDialogClickListener(MessageListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.selectedMessageIds.clear();
        activity.selectedServerIds.clear();
    }
}
