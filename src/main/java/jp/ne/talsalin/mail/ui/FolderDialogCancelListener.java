/*
 * Dialog button listener that starts the owning activity's message move task when pressed,
 * whichever button it is bound to.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class FolderDialogCancelListener implements DialogInterface.OnClickListener {

    final ListUserFolderDialogActivity activity;

    FolderDialogCancelListener(ListUserFolderDialogActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.activity.runMoveTask();
    }

}
