package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class SelectFileFinishClickListener implements DialogInterface.OnClickListener {
    final SelectFileActivity activity;

    SelectFileFinishClickListener(SelectFileActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
