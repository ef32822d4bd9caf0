/*
 * Dialog confirmation handler that opens a stored message for editing. If the working message
 * already has a draft URI, that draft is committed with false first. Only then does restoreDraft
 * load the uri, sent flag and type captured at construction.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;
import android.net.Uri;

class ConfirmOpenClickListener implements DialogInterface.OnClickListener {
    final Uri uri;
    final boolean isSent;
    final int type;
    final ThreadMessageListActivity activity;

    ConfirmOpenClickListener(ThreadMessageListActivity activity, Uri uri, boolean isSent, int type) {
        this.activity = activity;
        this.uri = uri;
        this.isSent = isSent;
        this.type = type;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (activity.workingMessage.getDraftUri() != null) {
            activity.commitDraft(false);
        }
        activity.restoreDraft(uri, isSent, type);
    }
}
