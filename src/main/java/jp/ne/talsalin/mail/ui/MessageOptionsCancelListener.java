/*
 * Cancel handler for the message options dialog. It reaches the activity through the owning
 * long-click listener and cancels the activity's async task if that task is still live.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class MessageOptionsCancelListener implements DialogInterface.OnCancelListener {
    final MessageLongClickListener owner;

    MessageOptionsCancelListener(MessageLongClickListener messageLongClickListener) {
        this.owner = messageLongClickListener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (owner.activity.asyncTask != null && !owner.activity.asyncTask.isCancelled()) {
            owner.activity.asyncTask.cancel(true);
        }
    }
}
