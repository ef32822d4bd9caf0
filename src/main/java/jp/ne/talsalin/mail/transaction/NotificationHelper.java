/*
 * Builds and updates the app's status bar notifications and toasts on a single notification
 * channel. Each refresh rebuilds its notification from current data: the incoming-mail one from
 * unread messages in the provider, the resend one from messages with status 6, and the storage one
 * from StorageStatusMonitor, so callers only say when to refresh. Notification ids double as
 * PendingIntent request codes, so each id keeps one click intent whose extras are replaced on
 * every update.
 */
package jp.ne.talsalin.mail.transaction;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.HashSet;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.data.ContentQueryHelper;
import jp.ne.talsalin.mail.provider.MessageContract;
import jp.ne.talsalin.mail.ui.ConfirmResendDialogActivity;
import jp.ne.talsalin.mail.ui.NewMessageDialogActivity;

/**
 * The status bar notifications: 123 incoming mail (new messages, or mail waiting on the server),
 * 125 storage low, 126 sending failed. A click goes through NotificationClickIntentReceiver.
 */
public final class NotificationHelper {
    private static final String CHANNEL = "decoremail";

    private NotificationHelper() {
    }

    private static NotificationManager getManager(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created by whichever call first needs the manager; later calls find it
        // and skip creation.
        if (manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.app_label), NotificationManager.IMPORTANCE_DEFAULT));
        }
        return manager;
    }

    private static Notification.Builder newBuilder(Context context, String text, boolean noisy) {
        // A noisy notification shows a ticker and alerts again on each update; a quiet one alerts
        // only the first time it is posted.
        return new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.stat_notify_email)
                .setContentTitle(context.getString(R.string.app_label))
                .setContentText(text)
                .setTicker(noisy ? text : null)
                .setOnlyAlertOnce(!noisy)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);
    }

    private static PendingIntent getClickIntent(Context context, int id, Intent intent) {
        // With the notification id as request code, notifications with different ids get separate
        // broadcasts. FLAG_UPDATE_CURRENT replaces the extras of an earlier intent with the same
        // id.
        return PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void showToast(final Context context, final String text) {
        // Posted to the main looper so that callers on worker threads can show a toast.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** The unread received messages (their threads go into threads); null when there are none. */
    public static NotificationInfo loadNewMailInfo(Context context, HashSet threads) {
        // Selects unread messages outside folders -3, -2 and -5, newest first, so the first row
        // names the message a click opens.
        Cursor cursor = ContentQueryHelper.query(context, context.getContentResolver(), MessageContract.messageUri,
                new String[] { "_id", "threadId" },
                "folderId != -3 AND folderId != -2 AND folderId != -5 AND flagRead = 0", null, "timeStamp desc");
        if (cursor == null) {
            return null;
        }
        try {
            // No unread rows returns null, the same as a failed query, and callers treat that as
            // nothing to notify.
            if (!cursor.moveToFirst()) {
                return null;
            }
            NotificationInfo info = new NotificationInfo();
            // The count covers every matching row, not distinct threads: three unread messages in
            // one thread give count 3 and one entry in threads.
            info.count = cursor.getCount();
            Intent click = new Intent(Intent.ACTION_VIEW,
                    ContentUris.withAppendedId(MessageContract.messageUri, cursor.getLong(0)));
            // Every row's thread id goes into the caller's set, the first row included, which is
            // why the loop is do-while after moveToFirst.
            do {
                threads.add(Long.valueOf(cursor.getLong(1)));
            } while (cursor.moveToNext());
            // A click goes to the broadcast receiver with type 4 and carries the count and the
            // view intent for the newest message.
            info.intent = new Intent(context, NotificationClickIntentReceiver.class);
            info.intent.putExtra("extra_target_intent_type", 4);
            info.intent.putExtra("message_count", info.count);
            info.intent.putExtra("click_intent", click);
            return info;
        } finally {
            cursor.close();
        }
    }

    public static void notifyNewMessage(Context context, boolean isNew) {
        NotificationInfo info = loadNewMailInfo(context, new HashSet());
        // With nothing unread, any existing incoming-mail notification is removed instead of
        // posted.
        if (info == null) {
            cancelNotification(context, 123);
            return;
        }
        // One message uses the singular text; two or more pass the count into the plural text.
        String text = info.count == 1 ? context.getString(R.string.new_one_message_received_description)
                : context.getString(R.string.new_multiple_messages_received_description, info.count);
        getManager(context).notify(123, newBuilder(context, text, isNew)
                .setNumber(info.count)
                .setContentIntent(getClickIntent(context, 123, info.intent))
                .build());
        // The dialog appears only for a noisy update and when its preference, on by default, is
        // enabled. FLAG_ACTIVITY_NEW_TASK is added because the context need not be an activity.
        if (isNew && PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("pref_key_enable_new_message_dialog", true)) {
            context.startActivity(new Intent(context, NewMessageDialogActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("click_intent", info.intent).putExtra("message_count", info.count));
        }
    }

    // while mails come in, the new-message notification follows them
    public static void showReceiveProgress(Context context, int total, int received, boolean anyReceived) {
        // Refreshes quietly once anything has arrived, so the count follows the download without
        // alerting again.
        if (anyReceived) {
            notifyNewMessage(context, false);
        }
    }

    public static void showReceivedCount(Context context, int received, int remaining) {
        // The final refresh after receiving is posted noisily and may show the dialog, whatever
        // counts are passed.
        notifyNewMessage(context, true);
    }

    /** Mail is left on the server (retrieval cancelled or not automatic): a click retrieves it. */
    public static void notifyServerMail(Context context, int id) {
        notifyServerMail(context, id, null);
    }

    /**
     * Posts under the caller's id. PushRequest passes 123, so this replaces the new-message
     * notification until the next notifyNewMessage posts or cancels that id. A null transaction id
     * is put in as a null extra.
     */
    static void notifyServerMail(Context context, int id, String transactionId) {
        Intent intent = new Intent(context, NotificationClickIntentReceiver.class);
        intent.putExtra("extra_target_intent_type", 6);
        intent.putExtra("mms_transaction_id", transactionId);
        getManager(context).notify(id, newBuilder(context,
                context.getString(R.string.new_message_received_description), true)
                .setContentIntent(getClickIntent(context, id, intent))
                .build());
    }

    /** Shows the server's text, or that receiving failed when there is none. */
    public static void showMessage(Context context, String text) {
        showToast(context, text != null ? text : context.getString(R.string.toast_receive_new_mail_failed));
    }

    public static void notifyStorageLow(Context context) {
        Intent intent = new Intent(context, NotificationClickIntentReceiver.class);
        intent.putExtra("extra_target_intent_type", 1);
        // Auto-cancel is turned off so the warning stays after a click until
        // updateNotificationState cancels it.
        getManager(context).notify(125, newBuilder(context, context.getString(R.string.storage_low_warning), true)
                .setAutoCancel(false)
                .setContentIntent(getClickIntent(context, 125, intent))
                .build());
    }

    public static void updateNotificationState(Context context, int id) {
        // For id 125, storage is checked again: if it is still low the warning is reposted,
        // otherwise it is cancelled. Id 126 quietly refreshes the resend notification for the
        // newest waiting message; other ids do nothing.
        if (id == 125) {
            if (StorageStatusMonitor.isLowStorage()) {
                notifyStorageLow(context);
            } else {
                cancelNotification(context, 125);
            }
        } else if (id == 126) {
            updateNotification(context, false, null);
        }
    }

    /** The sending-failed notification for the messages waiting for a resend (status 6); a click asks to resend. */
    public static void updateNotification(Context context, boolean noisy, Uri uri) {
        // Only the first row is used: the newest message with status 6.
        Cursor cursor = ContentQueryHelper.query(context, context.getContentResolver(), MessageContract.messageUri,
                MessageContract.idColumns, "status = 6", null, "timeStamp desc");
        long latest = -1L;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    latest = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        // No waiting message, or a failed query, removes the notification.
        if (latest == -1L) {
            cancelNotification(context, 126);
            return;
        }
        Intent intent = new Intent(context, ConfirmResendDialogActivity.class);
        // A given URI takes precedence over the newest waiting message as the message the resend
        // dialog opens.
        intent.setData(uri != null ? uri : ContentUris.withAppendedId(MessageContract.messageUri, latest));
        // Unlike the other notifications, this one starts the activity directly instead of sending
        // a broadcast.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        getManager(context).notify(126, newBuilder(context, context.getString(R.string.confirm_resend_dialog_text), noisy)
                .setContentIntent(PendingIntent.getActivity(context, 126, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }

    /** An SMS delivery report (TP-Status: below 0x20 delivered, below 0x40 still trying, else failed). */
    public static void notifyDeliveryStatus(Context context, String address, int status, long time, boolean show) {
        // For example, status 0x00 reads as delivered, 0x25 as pending, and 0x40 or higher as
        // failed.
        int state = status < 0x20 ? R.string.status_delivered
                : status < 0x40 ? R.string.status_pending : R.string.status_failed;
        showToast(context, context.getString(R.string.delivery_reports) + " " + address + ": "
                + context.getString(state));
    }

    public static void cancelNotification(Context context, int id) {
        getManager(context).cancel(id);
    }

    public static void reset(Context context) {
        // Removes every notification this app has posted, not only the ids used in this class.
        getManager(context).cancelAll();
    }
}
