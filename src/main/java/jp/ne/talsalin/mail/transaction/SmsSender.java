/*
 * Sends one text to each destination in turn. For each one, send first stores a separate
 * sent-folder row, marks its URI pending with TransactionManager, then lets SmsManager split the
 * text and submits all parts in one multipart call. Only the last part carries the sent and
 * delivery PendingIntents, whose data is the row URI so the receivers can find the row. The first
 * destination that cannot be stored or submitted throws SendException: earlier destinations have
 * already gone out and later ones are never tried.
 */
package jp.ne.talsalin.mail.transaction;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;

import java.util.ArrayList;

import jp.ne.talsalin.mail.model.ContactInfo;
import jp.ne.talsalin.mail.model.MailMessage;

/**
 * Sends an SMS to each destination: stores it in the sent folder as sending (status 2) and hands it to
 * SmsManager. The sent result comes back to SmsReceiver, the delivery report to MessageStatusReceiver.
 */
public class SmsSender {
    private final Context context;
    private final String[] dests;
    private final String text;
    private final long threadId;
    private final boolean requestDelivery;
    /**
     * Written into each stored row's retry_count, and only when above zero.
     */
    private final int retryCount;

    public SmsSender(Context context, String[] dests, String text, long threadId, boolean requestDelivery,
            int retryCount) {
        this.context = context;
        this.dests = dests;
        this.text = text;
        this.threadId = threadId;
        this.requestDelivery = requestDelivery;
        this.retryCount = retryCount;
    }

    /**
     * messageType 2 is the SMS type that TransactionManager reads from msg_type to choose SEND_SMS
     * when resending.
     */
    private Uri store(String dest) {
        MailMessage message = new MailMessage();
        message.messageType = 2;
        message.folderId = -2L;
        message.status = 2;
        message.read = true;
        message.date = System.currentTimeMillis();
        message.threadId = threadId;
        message.deliveryReport = requestDelivery;
        message.textContent = text;
        message.snippet = text;
        ContactInfo to = new ContactInfo();
        to.setAddress(dest);
        message.toAddresses.add(to);
        Uri uri = message.insert(context);
        // retry_count is written by a second update after the insert, only when the insert gave a
        // URI; with retryCount 0 no update is made.
        if (uri != null && retryCount > 0) {
            ContentValues values = new ContentValues(1);
            values.put("retry_count", Integer.valueOf(retryCount));
            message.update(context, values);
        }
        return uri;
    }

    public void send(long token) throws SendException {
        // Nothing is stored when the text is null or there is no destination.
        if (text == null || dests == null || dests.length == 0) {
            throw new SendException("Null message body or dest.");
        }
        SmsManager smsManager = SmsManager.getDefault();
        for (String dest : dests) {
            Uri uri = store(dest);
            if (uri == null) {
                throw new SendException("Cannot store the message to " + dest);
            }
            TransactionManager.getInstance(context).addTransaction(uri, 2, false);
            // Split again for each destination; a text that needs three parts gives count 3.
            ArrayList<String> parts = smsManager.divideMessage(text);
            int count = parts.size();
            ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(count);
            ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>(count);
            for (int i = 0; i < count; i++) {
                boolean last = i == count - 1;
                // With three parts the list is [null, null, sent intent], so only completion of
                // the whole message is reported; the row URI as data keeps the intents of
                // different rows apart, even with request code 0.
                sentIntents.add(last ? PendingIntent.getBroadcast(context, 0,
                        new Intent("jp.ne.talsalin.decoremail.transaction.MESSAGE_SENT", uri, context,
                                SmsReceiver.class), 0) : null);
                // Delivery reports are requested only when asked for, and again only on the last
                // part.
                deliveryIntents.add(last && requestDelivery ? PendingIntent.getBroadcast(context, 0,
                        new Intent("jp.ne.talsalin.mail.transaction.MESSAGE_STATUS_RECEIVED", uri, context,
                                MessageStatusReceiver.class), 0) : null);
            }
            // Any runtime failure from SmsManager becomes a SendException naming the caught
            // exception.
            try {
                smsManager.sendMultipartTextMessage(dest, null, parts, sentIntents, deliveryIntents);
            } catch (Exception e) {
                throw new SendException("SmsSender.send: caught " + e + " from SmsManager.sendMultipartTextMessage()");
            }
        }
    }
}
