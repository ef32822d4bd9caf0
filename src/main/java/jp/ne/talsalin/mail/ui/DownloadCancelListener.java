/*
 * Runnable that runs when the retrieval popup is cancelled; it sends MailService the
 * cancel-retrieval action as a service start.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Intent;

import jp.ne.talsalin.mail.transaction.MailService;

/**
 * Cancels retrieving the server mails when the popup is cancelled.
 */
class DownloadCancelListener implements Runnable {
    final BaseServerMailOperateListActivity activity;

    DownloadCancelListener(BaseServerMailOperateListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Built on the application context, so the intent holds no reference to the activity
        // itself.
        final Intent intent = new Intent(activity.getApplicationContext(), MailService.class);
        intent.setAction("jp.ne.talsalin.decoremail.CANCEL_RETRIEVE_SERVER_MAILS");
        activity.startService(intent);
    }
}
