/*
 * Forwards MESSAGE_STATUS_RECEIVED broadcasts to SmsReceiverService by retargeting the same intent
 * and adding the broadcast result code as "result". It is started under SmsReceiver's shared wake
 * lock.
 */
package jp.ne.talsalin.mail.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MessageStatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("jp.ne.talsalin.mail.transaction.MESSAGE_STATUS_RECEIVED".equals(intent.getAction())) {
            intent.setClass(context, SmsReceiverService.class);
            intent.putExtra("result", getResultCode());
            SmsReceiver.acquireAndStart(context, intent);
        }
    }
}
