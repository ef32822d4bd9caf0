package jp.ne.talsalin.mail.provider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Holds back widget updates while a restore runs.
 */
class RestoreReceiver extends BroadcastReceiver {
    private final EmailProvider provider;

    RestoreReceiver(EmailProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any action other than the start action clears restoring.
        provider.restoring = "jp.ne.talsalin.mail.RESTORE_MESSAGES_START".equals(intent.getAction());
        if (!provider.restoring) {
            // catch up the updates held back during the restore
            provider.notifyWidgetUpdate(0);
        }
    }
}
