package jp.ne.talsalin.mail.transaction;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashSet;

import jp.ne.talsalin.mail.data.ContentQueryHelper;
import jp.ne.talsalin.mail.model.MailMessage;

/**
 * Keeps the messages being sent (mail and SMS) and their resending: a failed message is sent
 * again later (status 4, queued) up to MAX_RETRIES times, then waits for the user (status 6).
 */
public class TransactionManager {
    /**
     * retry_count 0 to 2 schedules another try; at 3 the message waits at status 6, so four
     * attempts in all.
     */
    private static final int MAX_RETRIES = 3;
    /**
     * One minute between attempts.
     */
    private static final long RETRY_DELAY = 60 * 1000L;
    /**
     * Holds the application context, so the singleton keeps no activity alive.
     */
    private static TransactionManager instance;

    private final Context context;
    /**
     * In memory only: lost when the process ends, while the stored statuses remain.
     */
    private final HashSet<Uri> pending = new HashSet<Uri>();

    private TransactionManager(Context context) {
        this.context = context;
    }

    public static synchronized TransactionManager getInstance(Context context) {
        if (instance == null) {
            instance = new TransactionManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized boolean isPending(Uri uri) {
        return pending.contains(uri);
    }

    public synchronized void removePending(Uri uri) {
        pending.remove(uri);
    }

    // the message is on its way (its send was started or is queued)
    public synchronized void addTransaction(Uri uri, int messageType, boolean retrying) {
        pending.add(uri);
    }

    // msg_type (1 mail, 2 SMS) and retry_count of a message; null when it is gone
    private int[] query(Uri uri) {
        // Null when the query gives no cursor or no row.
        Cursor cursor = ContentQueryHelper.query(context, context.getContentResolver(), uri,
                new String[] { "msg_type", "retry_count" }, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // [0] msg_type, [1] retry_count.
            return cursor.moveToFirst() ? new int[] { cursor.getInt(0), cursor.getInt(1) } : null;
        } finally {
            cursor.close();
        }
    }

    // what sends the message (again): SEND_MAIL to MailService or SEND_SMS to SmsReceiverService
    private Intent getSendIntent(Uri uri, int messageType, boolean retrying) {
        Intent intent;
        // Type 2 is SMS; every other value is sent as mail.
        if (messageType == 2) {
            intent = new Intent("jp.ne.talsalin.decoremail.transaction.SEND_SMS", uri, context,
                    SmsReceiverService.class);
        } else {
            intent = new Intent(context, MailService.class);
            intent.setAction("jp.ne.talsalin.decoremail.SEND_MAIL");
            intent.putExtra("mail_id", ContentUris.parseId(uri));
        }
        intent.putExtra("is_retrying", retrying);
        return intent;
    }

    private PendingIntent getRetryIntent(Uri uri, int messageType) {
        // The message id is the request code, so each message has one alarm, replaced on
        // reschedule. cancelTransaction must pass the same messageType, or its intent differs and
        // the alarm stays.
        return PendingIntent.getService(context, (int) ContentUris.parseId(uri), getSendIntent(uri, messageType, true),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Queues the message and sends it again after a delay. */
    public void scheduleRetry(Uri uri) {
        int[] row = query(uri);
        if (row == null) {
            return;
        }
        // Wall-clock time; RTC_WAKEUP wakes the device when it comes.
        long retryAt = System.currentTimeMillis() + RETRY_DELAY;
        ContentValues values = new ContentValues(3);
        values.put("status", Integer.valueOf(4));
        // One more attempt counted, e.g. 1 becomes 2.
        values.put("retry_count", Integer.valueOf(row[1] + 1));
        values.put("retry_at", Long.valueOf(retryAt));
        ContentQueryHelper.update(context, context.getContentResolver(), uri, values, null, null);
        addTransaction(uri, row[0], true);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, retryAt,
                getRetryIntent(uri, row[0]));
    }

    /** Sending failed: retries, or after MAX_RETRIES leaves the message waiting for the user's resend. */
    public void markFailed(Uri uri) {
        int[] row = query(uri);
        if (row == null) {
            return;
        }
        // e.g. a third failed retry leaves retry_count 3 and stops.
        if (row[1] < MAX_RETRIES) {
            scheduleRetry(uri);
        } else {
            // 6 waits for the user's resend.
            MailMessage.updateStatus(context, uri, 6);
            removePending(uri);
        }
    }

    /** The user stopped the sending of the message. */
    public void cancelTransaction(Uri uri, int messageType) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(getRetryIntent(uri, messageType));
        // The pending alarm was cancelled just above.
        removePending(uri);
        // Only mail has a running job in MailService to stop.
        if (messageType == 1) {
            Intent intent = new Intent(context, MailService.class);
            intent.setAction("jp.ne.talsalin.decoremail.CANCEL_SEND_MAIL");
            intent.putExtra("mail_id", ContentUris.parseId(uri));
            context.startService(intent);
        }
    }

    /** The user asked to resend a failed message: sends it now with a fresh retry count. */
    public void resendMessage(Uri uri) {
        int[] row = query(uri);
        if (row == null) {
            return;
        }
        ContentValues values = new ContentValues(2);
        values.put("status", Integer.valueOf(4));
        // A fresh count gives the message its full MAX_RETRIES again.
        values.put("retry_count", Integer.valueOf(0));
        ContentQueryHelper.update(context, context.getContentResolver(), uri, values, null, null);
        // Sent now, not by alarm, with is_retrying false.
        context.startService(getSendIntent(uri, row[0], false));
        addTransaction(uri, row[0], false);
    }
}
