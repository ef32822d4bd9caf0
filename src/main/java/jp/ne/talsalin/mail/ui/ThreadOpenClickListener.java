/*
 * Dialog button handler that first saves the current working message as a draft, then restores the
 * draft at the captured URI with the captured simple-mode flag and position.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;
import android.net.Uri;

class ThreadOpenClickListener implements DialogInterface.OnClickListener {
    final ThreadMessageListActivity activity;
    final Uri uri;
    final boolean simpleMode;
    final int position;
    ThreadOpenClickListener(ThreadMessageListActivity threadmessagelistactivity, Uri uri, boolean flag, int i) {
        activity = threadmessagelistactivity;
        this.uri = uri;
        simpleMode = flag;
        position = i;
    }

    public void onClick(DialogInterface dialoginterface, int i) {
        activity.workingMessage.saveDraft(false);
        activity.restoreDraft(uri, simpleMode, position);
    }
}
