/*
 * Dialog button handler that cancels sending of the draft at the activity's draftUri through
 * MessageUtil, then unregisters the draft observer so changes to that draft are no longer watched.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

import jp.ne.talsalin.mail.util.MessageUtil;

class DraftSendListener implements DialogInterface.OnClickListener {

    final DraftMessageListActivity activity;

    DraftSendListener(DraftMessageListActivity a) {
        activity = a;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MessageUtil.cancelSending(activity, activity.draftUri);
        activity.getContentResolver().unregisterContentObserver(activity.draftObserver);
    }

}
