/*
 * Loads a stored mail by id, marks it as sending, brings up connectivity to the outgoing server,
 * writes the whole mail into memory with CRLF line endings and passes the bytes and every To, Cc
 * and Bcc address to SmtpSender. doTransaction sets resultCode to 2 only when sendMessage returns
 * without throwing. cleanup closes the sender that doTransaction stored in the shared field and
 * then stops connectivity. onResult turns the final status into the message's folder and status
 * and drops the message from TransactionManager's pending set.
 */
package jp.ne.talsalin.mail.transaction;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.angus.mail.util.CRLFOutputStream;

import jp.ne.talsalin.mail.data.ContentQueryHelper;
import jp.ne.talsalin.mail.model.ContactInfo;
import jp.ne.talsalin.mail.model.MailMessage;
import jp.ne.talsalin.mail.provider.MessageContract;
import jp.ne.talsalin.mail.util.MessageWriter;
import mail.common.lib.core.transport.SmtpSender;
import mailstore.core.mime.store.MessageException;

/**
 * Sends one stored mail over SMTP; on success it moves to the sent folder.
 */
public class SendMailTransaction extends MailTransaction {

    private final long messageId;
    private final Uri messageUri;
    private SmtpSender sender;

    public SendMailTransaction(Context context, int id, long messageId, boolean resend) {
        super(context, id);
        type = 5;
        this.messageId = messageId;
        messageUri = ContentUris.withAppendedId(MessageContract.messageUri, messageId);
        // With the URI set, getContentId returns messageId, so Transaction.isDuplicate treats two
        // sends of the same message as duplicates.
        state.setMessageUri(messageUri);
        insertRecord(3);
    }

    /**
     * Joins To, Cc and Bcc in that order into one envelope list; duplicate addresses are kept, and
     * each of the three lists must be non-null.
     */
    private static String[] getRecipients(MailMessage message) {
        ArrayList<String> recipients = new ArrayList<String>();
        ArrayList[] lists = { message.toAddresses, message.ccAddresses, message.bccAddresses };
        for (ArrayList list : lists) {
            for (Object contact : list) {
                recipients.add(((ContactInfo) contact).address);
            }
        }
        return recipients.toArray(new String[recipients.size()]);
    }

    @Override
    protected void doTransaction() throws MessageException {
        MailMessage message = MailMessage.load(context, messageId);
        // A deleted or unreadable message stops the job here, before its status changes or any
        // network is touched.
        if (message == null) {
            throw new MessageException("Message id = " + messageId + " is NULL!");
        }
        // Status 2 means sending; if a reboot finds the row still at 2, StateEventHandler queues
        // it again as 4.
        MailMessage.updateStatus(context, messageUri, 2);
        startConnectivity();
        serverUrl = getOutgoingUrl();
        ensureRouteToHost(serverUrl);
        // The mail is written into memory in full first, so a write failure surfaces as a
        // MessageException before any SMTP connection is opened.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            MessageWriter.writeMessage(context, message, new CRLFOutputStream(out), true);
        } catch (IOException e) {
            throw new MessageException(e.getMessage(), e);
        }
        // Last cancel check before the server is contacted: any non-zero mode throws AppException
        // here.
        checkState();
        sender = new SmtpSender(context, serverUrl);
        sender.sendMessage(out.toByteArray(), getRecipients(message));
        // Reached only when sendMessage returned normally; every earlier throw leaves resultCode
        // unchanged.
        resultCode = 2;
    }

    @Override
    protected void cleanup() {
        // The field is cleared before close, so a second cleanup call finds null and closes
        // nothing; a failing close is only logged, so stopConnectivity still runs.
        SmtpSender current = sender;
        sender = null;
        if (current != null) {
            try {
                current.close();
            } catch (Exception e) {
                logError(e);
            }
        }
        stopConnectivity();
    }

    @Override
    protected void onResult(int status, String text) {
        TransactionManager manager = TransactionManager.getInstance(context);
        // Success moves the row to folder -2 (the folder SmsSender also stores sent messages in)
        // with status 1.
        if (status == 2) {
            ContentValues values = new ContentValues(2);
            values.put("folderId", Long.valueOf(-2L));
            values.put("status", Integer.valueOf(1));
            ContentQueryHelper.update(context, context.getContentResolver(), messageUri, values, null, null);
        } else if (status == 4) {
            // cancelled: back to a draft
            MailMessage.updateStatus(context, messageUri, 0);
        } else if (status == 5) {
            // no network: queued until the service or Wi-Fi is back
            MailMessage.updateStatus(context, messageUri, 4);
        } else {
            // Any other status counts as a failure; for example, with retry_count 1 markFailed
            // queues a retry a minute later, and at 3 it sets status 6.
            manager.markFailed(messageUri);
        }
        // Runs for every status after that status's handling above.
        manager.removePending(messageUri);
        NotificationHelper.updateNotificationState(context, 126);
    }
}
