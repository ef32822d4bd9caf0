/*
 * Asks MailService to cancel continued retrieval for the activity's current mail, with mailId sent
 * as the mail_id extra, then shows a short toast.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Intent;
import android.widget.Toast;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.transaction.MailService;

class CancelContinueRetrieveRunnable implements Runnable {
    CancelContinueRetrieveRunnable(ViewMessageActivity activity) {
        this.activity = activity;
    }

    public void run() {
        Intent intent = new Intent(activity.getApplicationContext(), MailService.class);
        intent.setAction("jp.ne.talsalin.decoremail.CANCEL_CONTINUE_RETRIEVE_MAIL");
        intent.putExtra("mail_id", activity.mailId);
        activity.startService(intent);
        // The toast appears as soon as the request is sent, before the service has handled it.
        Toast.makeText(activity.getApplicationContext(), R.string.toast_continue_download_canceled, Toast.LENGTH_SHORT).show();
    }

    final ViewMessageActivity activity;
}
