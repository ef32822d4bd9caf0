package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class ContinueRetrieveDialogListener implements android.content.DialogInterface.OnClickListener {
    ContinueRetrieveDialogListener(ViewMessageActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        if (activity.isContinueRetrieving)
            ViewMessageActivity.access$2200(activity, false);
        else
            ViewMessageActivity.access$2700(activity, false);
    }

    final ViewMessageActivity activity;
}
