package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

/**
 * Clears the new mail notice after all server mails were deleted.
 */
class DeleteSucceededListener implements DialogInterface.OnClickListener {
    final BaseServerMailOperateListActivity activity;

    DeleteSucceededListener(BaseServerMailOperateListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog closes itself after the click; this only clears the notice.
        activity.clearNewMailNotice();
    }
}
