/*
 * Handles a dialog tap by asking the activity to delete the server mails listed in its
 * deleteMailIds, doing nothing when that list is empty. The button index is ignored, so any button
 * triggers it.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Confirms the deletion of the selected server mails.
 */
class ViewMessageDeleteClickListener implements DialogInterface.OnClickListener {
    final ViewMessageActivity activity;

    ViewMessageDeleteClickListener(ViewMessageActivity activity) {
        this.activity = activity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        final ArrayList mailIds = activity.deleteMailIds;
        if (mailIds.size() > 0) {
            activity.deleteServerMails(mailIds);
        }
    }
}
