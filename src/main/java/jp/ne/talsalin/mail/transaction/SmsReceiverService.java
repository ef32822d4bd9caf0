/*
 * Handles SMS work off the main thread. onCreate starts a background HandlerThread and binds a
 * SmsReceiverHandler to its looper, and both start callbacks pass each intent and its start id to
 * that handler, which calls back into the package-private handle methods one at a time. Incoming
 * PDUs become a stored MailMessage, or a ClassZeroActivity launch for class 0. Delivery reports
 * update per-recipient status rows, and send results and resend requests are reconciled with
 * TransactionManager. onCreate must run before any enqueue, because serviceHandler is only set
 * there.
 */
package jp.ne.talsalin.mail.transaction;

import android.app.Activity;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

import jp.ne.talsalin.mail.model.ContactInfo;
import jp.ne.talsalin.mail.data.ContentQueryHelper;
import jp.ne.talsalin.mail.model.MailMessage;
import jp.ne.talsalin.mail.model.MessageBody;
import jp.ne.talsalin.mail.provider.AddressContract;
import jp.ne.talsalin.mail.provider.AddressUris;
import jp.ne.talsalin.mail.provider.EmailProvider;
import jp.ne.talsalin.mail.provider.MessageContract;
import jp.ne.talsalin.mail.rule.RuleManager;
import jp.ne.talsalin.mail.settings.MailSettings;
import jp.ne.talsalin.mail.ui.AssetFileChecker;
import jp.ne.talsalin.mail.ui.ClassZeroActivity;
import jp.ne.talsalin.mail.util.MessageUtil;

public class SmsReceiverService extends Service {

    /**
     * Public so other code can reach it; a successful send result posts an empty message with what
     * 0 to it.
     */
    public Handler resultHandler = new ResultHandler(this);

    /**
     * Column list for the replace lookup in storeReplaceMessage; the qualified name matches the
     * joined Message/Address selection used there.
     */
    private static final String[] messageIdProjection = new String[] { "Message._id" };

    private SmsReceiverHandler serviceHandler;
    private Looper looper;
    private RuleManager ruleManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Both start paths go through enqueueIntent, so all work runs in arrival order on the
        // handler thread, not the main thread.
        enqueueIntent(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        enqueueIntent(intent, startId);
        return 2;
    }

    @Override
    public void onCreate() {
        HandlerThread thread = new HandlerThread("SmsReceiverService",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive.
        thread.start();

        ruleManager = RuleManager.getInstance(getApplicationContext());

        looper = thread.getLooper();
        serviceHandler = new SmsReceiverHandler(this, looper);
    }

    @Override
    public void onDestroy() {
        // quit ends the loop without delivering messages still queued, so intents not yet handled
        // at destroy time are dropped.
        looper.quit();
    }

    /**
     * Reconciles a send outcome for the message at the intent's data URI. A missing result extra
     * defaults to 0, which is not Activity.RESULT_OK (-1), so it is handled as a failure.
     */
    void handleSendResult(Intent intent) {
        Uri uri = intent.getData();
        TransactionManager txnMan = TransactionManager.getInstance(this);
        // Pending state is read once here and reused by both the failure branch and the final
        // removal.
        boolean pending = txnMan.isPending(uri);
        if (intent.getIntExtra("result", 0) == Activity.RESULT_OK) {
            resultHandler.sendEmptyMessage(0);
            MailMessage.updateStatus(this, uri, 1);
        } else {
            if (pending) {
                txnMan.markFailed(uri);
            }
        }
        if (pending) {
            txnMan.removePending(uri);
        }
        NotificationHelper.updateNotificationState(this, 126);
    }

    /**
     * Precondition: the intent carries a non-null pdus array whose elements are byte arrays. Each
     * one is parsed into an SmsMessage in order, so multipart bodies can be joined in sequence.
     */
    final void handleSmsReceived(Intent intent) {
        Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
        byte[][] pduArrays = new byte[pdus.length][];
        for (int i = 0; i < pdus.length; i++)
            pduArrays[i] = (byte[]) pdus[i];
        int count = pduArrays.length;
        android.telephony.SmsMessage[] msgs = new android.telephony.SmsMessage[count];
        for (int i = 0; i < count; i++) {
            msgs[i] = android.telephony.SmsMessage.createFromPdu(pduArrays[i]);
        }
        // Null for class 0 messages, which skips the folder check and the notification entirely.
        Uri uri = storeIncomingSms(msgs);
        boolean isSpam = false;
        if (uri != null) {
            Cursor cursor = getContentResolver().query(uri, new String[] {
                "folderId"
            }, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int boxType = cursor.getInt(0);
                        // A stored folderId of -5 suppresses the new-message notification; an
                        // empty cursor or any other value still notifies.
                        if (boxType == -5)
                            isSpam = true;
                    }
                } finally {
                    cursor.close();
                }
            }
            if (!isSpam) {
                NotificationHelper.notifyNewMessage(this, true);
            }
        }
    }

    /**
     * Returns the _id of the first address row of the given message whose address_type is not 0,
     * or -1 for a null or empty cursor; handleDeliveryReport treats -1 as not found.
     */
    private long findRecipientAddressId(String messageId) {
        Uri uri = AddressContract.CONTENT_URI;
        String[] projection = new String[] { "_id" };
        String selection = "msg_id=? AND address_type!=0";
        Cursor cursor = ContentQueryHelper.query(this, getContentResolver(), uri, projection, selection,
                new String[] {
                    messageId
                }, null);
        try {
            return (cursor != null) && (cursor.moveToFirst()) ? cursor.getLong(0) : -1L;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    private String getAddressById(long addressId) {
        Uri uri = ContentUris.withAppendedId(AddressContract.CONTENT_URI, addressId);
        String[] projection = new String[] { "address" };
        Cursor cursor = ContentQueryHelper.query(this, getContentResolver(), uri, projection, null, null, null);
        try {
            return (cursor != null) && (cursor.moveToFirst()) ? cursor.getString(0) : null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Loads the stored message when id is positive and otherwise starts a blank record, then
     * overwrites header fields from this PDU. date is the current device time, not the PDU
     * timestamp, and read is reset to false, so a replaced message is marked unread again.
     */
    private MailMessage buildMessageRecord(android.telephony.SmsMessage msg, long id) {
        MailMessage mailMessage;
        if (id > 0L) {
            mailMessage = MailMessage.load(this, id);
        } else {
            mailMessage = new MailMessage();
        }

        mailMessage.date = System.currentTimeMillis();
        mailMessage.protocol = msg.getProtocolIdentifier();
        mailMessage.read = false;

        String subject = msg.getPseudoSubject();
        // An empty pseudo-subject keeps whatever subject the record already had.
        if (!TextUtils.isEmpty(subject))
            mailMessage.subject = subject;
        mailMessage.replyPathPresent = msg.isReplyPathPresent();
        mailMessage.serviceCenter = msg.getServiceCenterAddress();

        return mailMessage;
    }

    private Uri storeIncomingSms(android.telephony.SmsMessage[] msgs) {
        Uri uri = null;
        // Class and replace decisions use only the first PDU; later PDUs contribute only body text
        // in storeNewMessage.
        android.telephony.SmsMessage sms = msgs[0];
        if (sms.getMessageClass() == SmsMessage.MessageClass.CLASS_0) {
            showClassZeroMessage(sms);
        } else {
            if (sms.isReplace())
                uri = storeReplaceMessage(msgs);
            else
                uri = storeNewMessage(msgs);
        }

        return uri;
    }

    private void showClassZeroMessage(android.telephony.SmsMessage sms) {
        // Class 0 messages are displayed right away instead of being stored
        startActivity(new Intent(this, ClassZeroActivity.class)
                .putExtra("pdu", sms.getPdu())
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK));
    }

    private Uri storeNewMessage(android.telephony.SmsMessage[] msgs) {
        android.telephony.SmsMessage msg = msgs[0];
        MailMessage message = buildMessageRecord(msg, 0L);
        message.id = -1L;

        StringBuilder body = new StringBuilder();

        int count = msgs.length;
        // Parts are appended in PDU order: display bodies "Hel" and "lo" give "Hello", which is
        // then normalized and sanitized before becoming both text and snippet.
        for (int i = 0; i < count; i++) {
            msg = msgs[i];
            body.append(msg.getDisplayMessageBody());
        }
        message.textContent = MessageUtil.normalizeText(body.toString());
        message.textContent = AssetFileChecker.sanitize(message.textContent);
        message.snippet = message.textContent;
        message.messageType = 2;

        // After the loop msg is the last PDU, so the sender comes from the last part.
        String originatingAddress = msg.getOriginatingAddress();
        if (originatingAddress != null) {
            ContactInfo to = new ContactInfo();
            to.type = 0;
            to.setAddress(originatingAddress);
            message.from = to;
        }

        long threadId = EmailProvider.getThreadId(this, message.from.address);
        message.threadId = threadId;

        // Rules and the spam check run before save, so anything they change on message is part of
        // the stored row; the recent number is updated only after saving.
        this.ruleManager.applyRules(message);

        MessageUtil.moveToSpamIfNeeded(this, message);

        Uri uri = message.save(this);

        MessageUtil.updateRecentPhoneNumber(this, message);

        return uri;
    }

    /**
     * Replaces an earlier message from the same sender with the same protocol identifier, matched
     * on an address_type 0 address row. Only the first matching row is rewritten: its body gets
     * the first PDU's text, and its header fields are rebuilt by buildMessageRecord under the
     * existing id.
     */
    private Uri storeReplaceMessage(android.telephony.SmsMessage[] msgs) {
        android.telephony.SmsMessage msg = msgs[0];
        String[] replaceArgs = {
                msg.getOriginatingAddress(),
                Integer.toString(msg.getProtocolIdentifier())
        };
        Cursor cursor = ContentQueryHelper.query(this, getContentResolver(), MessageContract.smsUri, messageIdProjection,
                "Address.address=? AND Address.address_type=0 AND Message.protocol=?", replaceArgs, null);
        try {
            if ((cursor != null) && (cursor.moveToFirst())) {
                long msgId = cursor.getLong(0);
                MessageBody body = MessageBody.load(this, msgId);
                body.text = msg.getMessageBody();
                body.update(this, body.toContentValues());

                MailMessage message = buildMessageRecord(msg, msgId);
                message.update(this, message.toContentValues());
                return message.getUri();
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // With no match or a null cursor, the replace PDUs are stored as a new message; the cursor
        // is already closed by then.
        return storeNewMessage(msgs);
    }

    /**
     * Applies an SMS status report. The data URI's last segment is the message id, and the report
     * is recorded against that message's first address row whose type is not 0: inserted when no
     * status row exists for that id, updated otherwise.
     */
    void handleDeliveryReport(Intent intent) {
        Uri uri = intent.getData();
        byte[] pdu = intent.getByteArrayExtra("pdu");

        ContentResolver resolver = getContentResolver();

        String msgId = uri.getLastPathSegment();
        long id = findRecipientAddressId(msgId);
        // An unknown message only logs, and the PDU is not parsed in that case.
        if (id == -1L) {
            Log.v("SmsReceiverService", new StringBuilder()
                    .append("Can't find message for ")
                    .append("delivery report status update: ")
                    .append(uri).toString());
        } else {
            android.telephony.SmsMessage msg = android.telephony.SmsMessage.createFromPdu(pdu);

            ContentValues values = new ContentValues(3);
            values.put("address_id", Long.valueOf(id));
            values.put("deliveryReportStatus", Integer.valueOf(msg.getStatus()));
            values.put("deliveryTime", Long.valueOf(msg.getTimestampMillis()));

            // Both the existence check and the write are keyed by the address id, so a second
            // report for the same address finds the row and takes the update branch.
            Uri statusUri = ContentUris.withAppendedId(AddressUris.ADDRESS_URI, id);
            Cursor cursor = ContentQueryHelper.query(this, resolver, statusUri, null, null, null, null);
            try {
                if ((cursor != null) && (cursor.getCount() > 0))
                    ContentQueryHelper.update(this, resolver, statusUri, values, null, null);
                else
                    ContentQueryHelper.insert(this, resolver, AddressUris.CONTENT_URI, values);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            String address = getAddressById(id);
            if (address != null) {
                NotificationHelper.notifyDeliveryStatus(this, address,
                        msg.getStatus(), msg.getTimestampMillis(), true);
            }
        }
    }

    /**
     * While a backup or restore runs, a retry is handed back to TransactionManager to be
     * rescheduled, and a first send attempt is dropped with only a warning.
     */
    void handleResend(Intent intent) {
        MailSettings settings = new MailSettings(this);
        boolean isRetrying = intent.getBooleanExtra("is_retrying", false);
        Uri uri = intent.getData();

        if (settings.isBackupRestoreRunning()) {
            if (isRetrying) {
                Log.v("SmsReceiverService", new StringBuilder()
                        .append("Resend happens when backup or restore is ongoing. Reschedule it. messageUri=")
                        .append(uri).toString());

                TransactionManager.getInstance(this).scheduleRetry(uri);
            } else {
                Log.w("SmsReceiverService", new StringBuilder()
                        .append("Try to send SMS when backup or restore is ongoing. Abort it. messageUri=")
                        .append(uri).toString());
            }
        } else {
            resendQueuedSms(intent.getData());
        }
    }

    /**
     * Synchronized on the service, so two calls cannot interleave their query, send and delete.
     * The selection embeds the numeric id from parseId, which throws for a URI whose last segment
     * is not a number.
     */
    private synchronized void resendQueuedSms(Uri messageUri) {
        String messageIdSelection = new StringBuilder().append("Message")
                .append("._id")
                .append(" = ").append(ContentUris.parseId(messageUri)).toString();

        ContentResolver resolver = getContentResolver();

        Cursor cursor = ContentQueryHelper.query(this, resolver, MessageContract.queuedSmsUri,
                MessageContract.queuedColumns, messageIdSelection,
                null, "Message.timeStamp asc");

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Column indexes must match the order of MessageContract.queuedColumns. Only
                    // the first row is used, and it has a single recipient.
                    String msgUri = cursor.getString(0);
                    int refNumber = cursor.getInt(8);
                    boolean requestDelivery = cursor.getInt(10) == 1;
                    int retryCount = cursor.getInt(13);
                    String text = cursor.getString(11);
                    String[] recipients = { cursor.getString(12) };
                    SmsSender smsSender = new SmsSender(this, recipients, text, refNumber,
                            requestDelivery, retryCount);
                    try {
                        smsSender.send(refNumber);
                    } catch (SendException e) {
                        Log.e("SmsReceiverService",
                                "sendQueuedSms: failed to send message " + msgUri + ", caught ", e);
                    } finally {
                        // The queued row is deleted whether send returned or threw, so a failed
                        // send is not retried from this row; any delete count other than 1 is
                        // logged.
                        int deleteCount = ContentQueryHelper.delete(this, resolver,
                                Uri.withAppendedPath(MessageContract.messageUri, msgUri), null, null);
                        if (1 != deleteCount) {
                            Log.e("SmsReceiverService",
                                    "sendQueuedSms: failed to delete old msgUri " + msgUri + ", result="
                                            + deleteCount);
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    private void enqueueIntent(Intent intent, int startId) {
        // arg1 carries the start id so the handler can release the wake lock for that start after
        // processing. obj may be a null intent, which the handler skips.
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        serviceHandler.sendMessage(msg);
    }
}
