/*
 * Dialog button handler that starts the activity's attachment download, whichever button was
 * pressed.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class ResendDialogListener implements android.content.DialogInterface.OnClickListener {
    ResendDialogListener(ViewMessageActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.downloadAttachments();
    }

    final ViewMessageActivity activity;
}
