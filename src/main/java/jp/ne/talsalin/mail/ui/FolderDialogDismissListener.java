/*
 * Dialog button listener that, on any bound button, tells the owning activity to run its message
 * move task.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class FolderDialogDismissListener implements DialogInterface.OnClickListener {

    final ListUserFolderDialogActivity activity;

    FolderDialogDismissListener(ListUserFolderDialogActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.activity.runMoveTask();
    }

}
