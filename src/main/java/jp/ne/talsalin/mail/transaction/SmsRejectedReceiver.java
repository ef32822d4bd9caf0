/*
 * Posts a notification when a provisioned device broadcasts SMS_REJECTED with a result extra of 3;
 * tapping the notification opens the folder list.
 */
package jp.ne.talsalin.mail.transaction;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.ui.MessageFolderListActivity;

public class SmsRejectedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ((Settings.Secure.getInt(context
                .getContentResolver(), "device_provisioned", 0) != 1)
                || (!"android.provider.Telephony.SMS_REJECTED".equals(intent.getAction())))
            return;

        // The -1 default means a broadcast without a result extra posts nothing.
        boolean rejected = intent.getIntExtra("result", -1) == 3;

        if (rejected) {
            NotificationManager nm = (NotificationManager) context.getSystemService("notification");

            Intent launchInbox = new Intent(context, MessageFolderListActivity.class);
            launchInbox.setAction("android.intent.action.VIEW");
            // NEW_TASK is needed to launch from a receiver context. SINGLE_TOP with CLEAR_TOP
            // brings an existing folder list to the front instead of stacking a new one.
            int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP;
            launchInbox.setFlags(flags);
            PendingIntent pi = PendingIntent.getActivity(context, 0, launchInbox, 0);

            Notification notice = new Notification();

            notice.icon = R.drawable.stat_sys_no_sim;
            int stringId = rejected ? R.string.sms_full_title : R.string.sms_rejected_title;
            int bodyId = rejected ? R.string.sms_full_body : R.string.sms_rejected_body;
            notice.tickerText = context.getString(stringId);
            notice.defaults = -1;
            notice.setLatestEventInfo(context, context.getString(stringId),
                    context.getString(bodyId), pi);
            // The fixed id of 239 makes each new post replace the previous one rather than add
            // another.
            nm.notify(239, notice);
        }
    }
}
