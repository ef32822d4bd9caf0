/*
 * Sets copyAborted on the helper given at construction for every intent received, whatever its
 * action; nothing here clears the flag again.
 */
package jp.ne.talsalin.mail.provider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stops the legacy database migration.
 */
class CopyStopReceiver extends BroadcastReceiver {
    private final MailDatabaseHelper helper;

    CopyStopReceiver(MailDatabaseHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        helper.copyAborted = true;
    }
}
