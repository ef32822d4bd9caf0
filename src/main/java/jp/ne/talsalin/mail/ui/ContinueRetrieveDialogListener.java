/*
 * Dialog button handler that stops the operation in progress: continued retrieval if the
 * activity's flag is set, otherwise the plain refresh.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class ContinueRetrieveDialogListener implements android.content.DialogInterface.OnClickListener {
    ContinueRetrieveDialogListener(ViewMessageActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        if (activity.isContinueRetrieving)
            activity.setContinueRetrieving(false);
        else
            activity.setRefreshing(false);
    }

    final ViewMessageActivity activity;
}
