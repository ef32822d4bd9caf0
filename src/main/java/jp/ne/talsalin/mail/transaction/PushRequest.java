/*
 * Handles one incoming push that says mail is waiting: it parses the raw bytes as an MMS PDU and
 * records that new mail exists. It then either starts MailService to retrieve the mail or posts
 * the server-mail notification.
 */
package jp.ne.talsalin.mail.transaction;

import android.content.Context;
import android.content.Intent;

import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduParser;

import jp.ne.talsalin.mail.settings.MailSettings;
import jp.ne.talsalin.mail.util.Logger;
import jp.ne.talsalin.mail.util.MessageUtil;

/**
 * A WAP push (m-notification-ind) telling that new mail waits on the server:
 * retrieves it when automatic retrieval is on, else notifies it.
 */
public class PushRequest extends Transaction {

    private final byte[] data;

    public PushRequest(Context context, int serviceId, byte[] data) {
        super(context, serviceId);
        this.data = data;
    }

    @Override
    public int getType() {
        return 9;
    }

    @Override
    public void execute() {
        GenericPdu pdu = data == null ? null : new PduParser(data, false).parse();
        // Data that is null, cannot be parsed or is of another PDU type is logged and dropped
        // before anything is saved.
        if (pdu == null || pdu.getMessageType() != PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND) {
            Logger.log("Mail.transaction", "Invalid PUSH data");
            return;
        }
        byte[] id = ((NotificationInd) pdu).getTransactionId();
        // The transaction id bytes become a string in the platform default charset; a missing id
        // is passed on as null.
        String transactionId = id == null ? null : new String(id);
        MessageUtil.saveHasNewMail(context, true);

        MailSettings settings = new MailSettings(context);
        // Automatic mode needs auto retrieval on and either no roaming or roaming retrieval
        // allowed; for example, auto retrieval on while roaming with roaming retrieval off is not
        // automatic.
        boolean autoMode = settings.isMailAutoRetrieval()
                && (!MessageUtil.isNetworkRoaming(context) || settings.isRetrievalDuringRoaming());
        // A non-zero receive scope starts the service even when automatic mode is off. Only when
        // automatic mode is off and the scope is 0 is the user notified instead, under id 123.
        if (autoMode || settings.getReceiveScope() != 0) {
            Intent intent = new Intent(context, MailService.class);
            intent.setAction("jp.ne.talsalin.decoremail.AUTO_RETRIEVE_NEW_MAILS");
            intent.putExtra("mms_transaction_id", transactionId);
            context.startService(intent);
        } else {
            NotificationHelper.notifyServerMail(context, 123, transactionId);
        }
    }
}
