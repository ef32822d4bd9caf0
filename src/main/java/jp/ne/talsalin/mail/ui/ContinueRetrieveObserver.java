/*
 * On each change, reads the status of the type-4 row for the current mail and reacts to it. Status
 * 2 reloads the retrieved message and status 6 shows dialog 11. Once MessageUtil counts the status
 * as finished, the activity ends the retrieve, the activity's continueRetrieveObserver is
 * unregistered, and the end action is sent to MailService.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

import jp.ne.talsalin.mail.provider.MailUris;
import jp.ne.talsalin.mail.transaction.MailService;
import jp.ne.talsalin.mail.util.MessageUtil;

class ContinueRetrieveObserver extends ContentObserver {
    ContinueRetrieveObserver(ViewMessageActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    public void onChange(boolean selfChange) {
        // Stays false when the cursor is null or has no row, so nothing is ended and the observer
        // keeps listening.
        boolean completed = false;
        Cursor cursor = activity.getContentResolver().query(MailUris.CONTENT_URI, new String[] {
            "status"
        }, "type=4 AND content_id=?", new String[] {
            String.valueOf(activity.mailId)
        }, null);
        if (cursor != null)
            try {
                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(0);
                    completed = MessageUtil.isFinishedStatus(status);
                    if (status == 2)
                        activity.reloadRetrievedMessage();
                    else
                    if (status == 6)
                        activity.showDialog(11);
                }
            }
            finally {
                cursor.close();
            }
        if (completed) {
            activity.finishContinueRetrieve();
            // Unregisters the observer held in the activity's field, so this stops this instance
            // only when that field refers to it.
            activity.getContentResolver().unregisterContentObserver(activity.continueRetrieveObserver);
            Intent intent = new Intent(activity.getApplicationContext(), MailService.class);
            intent.setAction("jp.ne.talsalin.decoremail.END_CONTINUE_RETRIEVE_MAIL");
            intent.putExtra("mail_id", activity.mailId);
            activity.startService(intent);
        }
    }

    final ViewMessageActivity activity;
}
