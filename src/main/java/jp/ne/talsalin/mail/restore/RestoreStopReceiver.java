/*
 * Cancels the owning RestoreHelper and the message count scan when the restore stop broadcast
 * arrives.
 */
package jp.ne.talsalin.mail.restore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class RestoreStopReceiver extends BroadcastReceiver {

    final RestoreHelper helper;

    RestoreStopReceiver(RestoreHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("jp.ne.talsalin.mail.RESTORE_MESSAGES_STOP".equals(intent.getAction())) {
            helper.cancelled = true;

            // 件数のスキャン処理にも中断を伝える
            MessageScanner.setAborted( helper.cancelled );

            // Later stop broadcasts are ignored until restore registers again.
            helper.unregisterStopReceiver();
        }
    }
}
