/*
 * Asks the mail service to cancel a manually started retrieval of new mails by starting it with a
 * cancel action string, addressing the service through the application context.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Intent;

import jp.ne.talsalin.mail.transaction.MailService;

/**
 * Queuing method when the popup is cancelled.
 */
class CancelRetrieveRunnable implements Runnable {
    final BaseMailOperateListActivity activity;

    CancelRetrieveRunnable (BaseMailOperateListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        final Intent intent = new Intent(activity.getApplicationContext(), MailService.class);
        intent.setAction("jp.ne.talsalin.decoremail.CANCEL_MANAULLY_RETRIEVE_NEW_MAILS");
        activity.startService(intent);
    }
}
