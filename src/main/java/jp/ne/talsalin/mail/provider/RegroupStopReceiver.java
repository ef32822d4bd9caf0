/*
 * Sets regroupStopped on the helper given at construction for every intent received, whatever its
 * action; nothing here clears the flag again.
 */
package jp.ne.talsalin.mail.provider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stops the thread regrouping.
 */
class RegroupStopReceiver extends BroadcastReceiver {
    private final MailDatabaseHelper helper;

    RegroupStopReceiver(MailDatabaseHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        helper.regroupStopped = true;
    }
}
