/*
 * Dialog button handler that cancels sending of the message at the activity's pendingUri, read
 * when the button is clicked, not when the listener is created.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

import jp.ne.talsalin.mail.util.MessageUtil;

class ThreadMessageClickListener implements DialogInterface.OnClickListener {
    final ThreadMessageListActivity activity;

    ThreadMessageClickListener(ThreadMessageListActivity threadmessagelistactivity) {
        activity = threadmessagelistactivity;
    }

    public void onClick(DialogInterface dialoginterface, int i) {
        MessageUtil.cancelSending(activity, activity.pendingUri);
    }
}
