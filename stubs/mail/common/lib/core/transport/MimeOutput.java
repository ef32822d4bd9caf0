// Stand-in for the bundled AOSP Email Rfc822Output as the app modified it (all renamed copies): RFC 822 writing helpers.
package mail.common.lib.core.transport;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64OutputStream;

import jakarta.mail.internet.MimeUtility;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.ne.talsalin.mail.model.Attachment;
import jp.ne.talsalin.mail.model.ContactInfo;
import jp.ne.talsalin.mail.model.MailMessage;
import jp.ne.talsalin.mail.provider.EmailProvider;
import jp.ne.talsalin.mail.settings.MailSettings;
import jp.ne.talsalin.mail.shiftjis.ShiftJisCharsetProvider;
import mailstore.core.mime.store.MessageException;

import org.apache.commons.io.IOUtils;
import org.apache.james.mime4j.codec.EncoderUtil;

public class MimeOutput {
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

    // message flags, as in AOSP EmailContent.Message
    private static final int FLAG_TYPE_REPLY = 1;
    private static final int FLAG_TYPE_FORWARD = 2;

    /** Date, Subject, Message-ID, the addresses (Bcc only when asked) and MIME-Version. */
    public static void writeHeaders(Context context, Writer writer, MailMessage message, boolean sendBcc)
            throws IOException {
        writeHeader(writer, "Date", DATE_FORMAT.format(new Date(message.date)));
        writeEncodedHeader(context, writer, "Subject", message.subject);
        writeHeader(writer, "Message-ID", message.messageIdHeader);
        ArrayList from = new ArrayList();
        if (message.from != null) {
            from.add(message.from);
        }
        writeAddressList(writer, "From", joinContacts(context, from));
        writeAddressList(writer, "To", joinContacts(context, message.toAddresses));
        writeAddressList(writer, "Cc", joinContacts(context, message.ccAddresses));
        if (sendBcc) {
            writeAddressList(writer, "Bcc", joinContacts(context, message.bccAddresses));
        }
        writeHeader(writer, "MIME-Version", "1.0");
    }

    public static void writeHeader(Writer writer, String name, String value) throws IOException {
        if (value != null && value.length() > 0) {
            writer.append(name);
            writer.append(": ");
            writer.append(value);
            writer.append("\r\n");
        }
    }

    public static void writeHeader(Writer writer, String name, int value) throws IOException {
        writeHeader(writer, name, Integer.toString(value));
    }

    /** Yes or No, as X-Mms-* flags are written (OMA MMS encapsulation). */
    public static void writeHeader(Writer writer, String name, boolean value) throws IOException {
        writeHeader(writer, name, value ? "Yes" : "No");
    }

    /** A header whose non-ASCII text is B-encoded in the compose charset, then folded. */
    public static void writeEncodedHeader(Context context, Writer writer, String name, String value)
            throws IOException {
        if (value != null && value.length() > 0) {
            int used = name.length() + 2;
            writeHeader(writer, name, MimeUtility.fold(used, encode(context, value, EncoderUtil.Usage.TEXT_TOKEN, used)));
        }
    }

    public static void writeAddressList(Writer writer, String name, String addressList) throws IOException {
        if (addressList != null && addressList.length() > 0) {
            writeHeader(writer, name, MimeUtility.fold(name.length() + 2, addressList));
        }
    }

    public static void writeBoundary(Writer writer, String boundary, boolean end) throws IOException {
        writer.append("--");
        writer.append(boundary);
        if (end) {
            writer.append("--");
        }
        writer.append("\r\n");
    }

    public static String getNextBoundary() {
        return "--_jp.ne.talsalin.mail_" + System.nanoTime();
    }

    /** The body for the given flags: replies and forwards get the intro, and the quoted text when asked. */
    public static String buildBodyText(int flags, String content, String intro, String reply, boolean includeQuoted) {
        if ((flags & (FLAG_TYPE_REPLY | FLAG_TYPE_FORWARD)) == 0) {
            return content;
        }
        String text = (content == null ? "" : content) + (intro == null ? "" : intro);
        if (includeQuoted && reply != null) {
            text += reply;
        }
        return text;
    }

    /**
     * The plain text as written, the subject first when asked; format=flowed lines are space-stuffed
     * (RFC 3676). What the bundled copy did with the transfer encoding is not known: it is not used.
     */
    public static String buildTextBody(String subject, String text, boolean flowed, String encoding,
            boolean includeSubject) {
        String body = text == null ? "" : text;
        if (flowed) {
            body = body.replaceAll("(?m)^(?=[ >]|From )", " ");
        }
        return includeSubject && !TextUtils.isEmpty(subject) ? subject + "\r\n" + body : body;
    }

    /** The attachments to write: the stored ones when asked and the message is stored, else its own list. */
    public static ArrayList loadAttachments(Context context, MailMessage message, boolean fromProvider) {
        if (fromProvider && message.id > 0) {
            message.loadAttachments(context);
        }
        return message.attachments;
    }

    public static void prepareForSending(Context context, MailMessage message) {
        message.hasAttachments = message.attachments != null && !message.attachments.isEmpty();
    }

    /** A boundary, then the attachment's headers and its data in base64. */
    public static void writeOneAttachment(Context context, Writer writer, OutputStream out, Attachment attachment,
            String boundary) throws MessageException, IOException {
        writeBoundary(writer, boundary, false);
        String name = attachment.name == null ? null
                : encode(context, attachment.name, EncoderUtil.Usage.WORD_ENTITY, 0);
        writeHeader(writer, "Content-Type", attachment.mimeType + (name == null ? "" : ";\r\n name=\"" + name + "\""));
        writeHeader(writer, "Content-Transfer-Encoding", "base64");
        if (attachment.isInline()) {
            writeHeader(writer, "Content-Disposition", "inline" + (name == null ? "" : ";\r\n filename=\"" + name + "\""));
            writeHeader(writer, "Content-ID", "<" + attachment.contentId + ">");
        } else {
            writeHeader(writer, "Content-Disposition", "attachment" + (name == null ? "" : ";\r\n filename=\"" + name + "\"")
                    + ";\r\n size=" + attachment.size);
        }
        writer.append("\r\n");
        writer.flush();
        InputStream in = null;
        try {
            if (attachment.filePath != null) {
                in = new FileInputStream(EmailProvider.fileFromPath(context, attachment.filePath));
            } else if (attachment.uri != null) {
                in = context.getContentResolver().openInputStream(attachment.uri);
            }
            if (in != null) {
                Base64OutputStream base64Out = new Base64OutputStream(out, Base64.CRLF | Base64.NO_CLOSE);
                IOUtils.copy(in, base64Out);
                base64Out.close();
            }
        } catch (FileNotFoundException e) {
            // an attachment whose data is gone is written empty
        } catch (IOException e) {
            throw new MessageException("Invalid attachment.", e);
        } finally {
            IOUtils.closeQuietly(in);
        }
        out.write('\r');
        out.write('\n');
        out.flush();
    }

    private static String joinContacts(Context context, ArrayList contacts) {
        StringBuilder joined = new StringBuilder();
        if (contacts != null) {
            for (Object item : contacts) {
                ContactInfo contact = (ContactInfo) item;
                if (TextUtils.isEmpty(contact.address)) {
                    continue;
                }
                if (joined.length() > 0) {
                    joined.append(", ");
                }
                if (TextUtils.isEmpty(contact.displayName)) {
                    joined.append(contact.address);
                } else {
                    joined.append(encode(context, contact.displayName, EncoderUtil.Usage.WORD_ENTITY, 0))
                            .append(" <").append(contact.address).append('>');
                }
            }
        }
        return joined.toString();
    }

    private static String encode(Context context, String text, EncoderUtil.Usage usage, int used) {
        if (!EncoderUtil.hasToBeEncoded(text, used)) {
            return text;
        }
        String charsetName = new MailSettings(context).getComposeCharset();
        Charset charset = new ShiftJisCharsetProvider().charsetForName(charsetName);
        return EncoderUtil.encodeEncodedWord(text, usage, used,
                charset != null ? charset : Charset.forName(charsetName), EncoderUtil.Encoding.B);
    }
}
