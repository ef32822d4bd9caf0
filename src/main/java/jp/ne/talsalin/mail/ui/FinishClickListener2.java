/*
 * Dialog button handler that closes the file selection activity with finish, whatever button was
 * pressed.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class FinishClickListener2 implements DialogInterface.OnClickListener {
    final SelectFileActivity activity;

    FinishClickListener2(SelectFileActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
