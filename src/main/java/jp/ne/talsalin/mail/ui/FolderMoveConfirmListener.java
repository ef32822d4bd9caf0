/*
 * Dialog button listener that adds the owning activity's address field to contacts through
 * MessageUtil.addContact, passing the constant 1.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

import jp.ne.talsalin.mail.util.MessageUtil;

class FolderMoveConfirmListener implements DialogInterface.OnClickListener {

    final ListUserFolderDialogActivity activity;

    FolderMoveConfirmListener(ListUserFolderDialogActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        MessageUtil.addContact(activity, this.activity.address, 1);
    }

}
