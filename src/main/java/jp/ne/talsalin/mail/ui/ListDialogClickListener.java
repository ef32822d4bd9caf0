/*
 * Saves the index of the tapped dialog choice as the activity's retrieve action, then starts
 * retrieving new mails, so the action is stored before retrieval begins.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

/**
 * Stores the chosen retrieve action and starts retrieving new mails.
 */
class ListDialogClickListener implements DialogInterface.OnClickListener {
    final BaseMailOperateListActivity activity;

    ListDialogClickListener(BaseMailOperateListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        activity.retrieveAction = whichButton;
        activity.sendRetrieveNewMails();
    }
}
