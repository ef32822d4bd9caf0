/*
 * Collects one message's flags, parties and body through setters, then writeMessage prints them as
 * a VMSG block: X-IRMC and X-S header lines, a sender VCARD, a nested envelope with the recipient
 * VCARD, and a VBODY. The body is the stream given to setBodyStream if one was set, read as UTF-8,
 * otherwise the MIME text built by setContent. Each line ends in CRLF.
 */
package jp.ne.talsalin.mail.restore;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

/**
 * Writes one message as a vMessage (IrMC) entry of a backup file, the form that {@link VCardParser} reads.
 */
public class VMessage {
    private static final String CRLF = "\r\n";

    private boolean read;
    private boolean sms;
    /**
     * Used when setBox is never called or gets an id it does not handle.
     */
    private String box = "INBOX";
    private long folderNo;
    private long messageId;
    private int loadedFlag;
    private String syncServerId;
    private boolean locked;
    private int flags;
    private boolean delivery;
    private final ArrayList<String> deliveryDetails = new ArrayList<String>();
    private String attachmentPartIds;
    private String senderPhone;
    private String recipientPhone;
    private InputStream bodyStream;
    private String content;

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setSyncServerId(String syncServerId) {
        this.syncServerId = syncServerId;
    }

    public void setMessageType(boolean isSms) {
        this.sms = isSms;
    }

    /**
     * Only the ids -2, -3 and -5 get their own box; any other id, such as 7 or -1, writes INBOX.
     */
    public void setBox(int folderId) {
        switch (folderId) {
        case -2:
            box = "SENTBOX";
            break;
        case -3:
            box = "OUTBOX";
            break;
        case -5:
            box = "SPAMBOX";
            break;
        default:
            box = "INBOX";
        }
    }

    public void setFolderNo(long folderNo) {
        this.folderNo = folderNo;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public void setLoadedFlag(int loadedFlag) {
        this.loadedFlag = loadedFlag;
    }

    public void setAttachmentPartIds(String attachmentPartIds) {
        this.attachmentPartIds = attachmentPartIds;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setDelivery(boolean delivery) {
        this.delivery = delivery;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void addDeliveryDetail(String address, int status, long time) {
        // Stored as address;status;time with the address escaped so its own separators cannot
        // split the fields; a@b, status 1 and time 0 give a@b;1;0.
        deliveryDetails.add(escape(address) + ";" + status + ";" + time);
    }

    public void setBodyStream(InputStream bodyStream) {
        this.bodyStream = bodyStream;
    }

    public void setSenderPhone(String senderPhone) {
        this.senderPhone = senderPhone;
    }

    public void setRecipientPhone(String recipientPhone) {
        this.recipientPhone = recipientPhone;
    }

    /**
     * Sets an SMS text as a plain text MIME entity, the form the restore parses every body in.
     */
    public void setContent(String charset, String body, Date date) throws IOException {
        // Locale.US keeps weekday and month abbreviations in English whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        // A null body is encoded as an empty string; an unknown charset makes getBytes throw
        // UnsupportedEncodingException, an IOException. Base64.CRLF ends each wrapped line with
        // CRLF instead of LF.
        content = "Date: " + format.format(date) + CRLF
                + "MIME-Version: 1.0" + CRLF
                + "Content-Type: text/plain; charset=" + charset + CRLF
                + "Content-Transfer-Encoding: base64" + CRLF
                + CRLF
                + Base64.encodeToString((body == null ? "" : body).getBytes(charset), Base64.CRLF);
    }

    private static String escape(String value) {
        // Backslash is doubled first so the backslashes added for ; : and , are not doubled again:
        // a;b\c becomes a\;b\\c, and null becomes empty.
        return value == null ? "" : value.replace("\\", "\\\\").replace(";", "\\;")
                .replace(":", "\\:").replace(",", "\\,");
    }

    private static void writeLine(Writer writer, String line) throws IOException {
        writer.write(line);
        writer.write(CRLF);
    }

    /**
     * A body stream is consumed by the first call, so writing the same instance twice gives the
     * second copy an empty body.
     */
    public void writeMessage(Writer writer) throws IOException {
        writeLine(writer, "BEGIN:VMSG");
        writeLine(writer, "VERSION:1.1");
        writeLine(writer, "X-IRMC-STATUS:" + (read ? "READ" : "UNREAD"));
        writeLine(writer, "X-IRMC-TYPE:" + (sms ? "SMS" : "MAIL"));
        writeLine(writer, "X-IRMC-BOX:" + box);
        writeLine(writer, "X-S-FOLDERNO:" + folderNo);
        writeLine(writer, "X-S-MESSAGEID:" + messageId);
        writeLine(writer, "X-S-MESSAGE_FLAG_LOADED:" + loadedFlag);
        // The sync server id and attachment part id lines are written only when non-empty; every
        // other header line is always present.
        if (syncServerId != null && syncServerId.length() > 0) {
            writeLine(writer, "X-S-MESSAGE_SYNC_SERVER_ID:" + syncServerId);
        }
        // Booleans are written as 1 or 0, read as READ or UNREAD for the status line.
        writeLine(writer, "X-S-MESSAGE_FLAG_LOCKED:" + (locked ? 1 : 0));
        writeLine(writer, "X-S-MESSAGE_FLAGS:" + flags);
        writeLine(writer, "X-S-MESSAGE_FLAG_DELIVERY:" + (delivery ? 1 : 0));
        // One line per addDeliveryDetail call, in the order they were added.
        for (String detail : deliveryDetails) {
            writeLine(writer, "X-S-MESSAGE_DELIVERY_DETAIL:" + detail);
        }
        if (attachmentPartIds != null && attachmentPartIds.length() > 0) {
            writeLine(writer, "X-S-MESSAGE_ATT_PART_IDS:" + attachmentPartIds);
        }
        writeLine(writer, "BEGIN:VCARD");
        writeLine(writer, "VERSION:2.1");
        // escape turns a null phone into an empty TEL value.
        writeLine(writer, "TEL:" + escape(senderPhone));
        writeLine(writer, "END:VCARD");
        writeLine(writer, "BEGIN:VENV");
        writeLine(writer, "BEGIN:VCARD");
        writeLine(writer, "VERSION:2.1");
        writeLine(writer, "TEL:" + escape(recipientPhone));
        writeLine(writer, "END:VCARD");
        // A second VENV opens inside the first, so both are closed after VBODY by the two END:VENV
        // lines.
        writeLine(writer, "BEGIN:VENV");
        writeLine(writer, "BEGIN:VBODY");
        String body = content;
        // A set stream wins over content; it is read to the end but not closed here.
        if (bodyStream != null) {
            body = IOUtils.toString(bodyStream, "UTF-8");
        }
        if (body != null && body.length() > 0) {
            writer.write(body);
            // CRLF is added only when missing so END:VBODY starts its own line; a null or empty
            // body writes nothing between the markers.
            if (!body.endsWith(CRLF)) {
                writer.write(CRLF);
            }
        }
        writeLine(writer, "END:VBODY");
        writeLine(writer, "END:VENV");
        writeLine(writer, "END:VENV");
        writeLine(writer, "END:VMSG");
    }
}
