/*
 * Writes a MailMessage as a MIME message to a stream. writeMessage buffers the stream and decides
 * whether an HTML alternative is expected. It then loads attachments and calls writeHeaders, which
 * may open a multipart container and returns its boundary, or null for a single part. Next come
 * the plain and HTML body parts, the attachments and the closing boundary. Headers go through a
 * Writer over the same buffered stream that receives raw base64 bytes, so the Writer is flushed
 * before raw bytes follow it.
 */
package jp.ne.talsalin.mail.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.WcmMailApp;
import jp.ne.talsalin.mail.model.Attachment;
import jp.ne.talsalin.mail.model.MailMessage;
import jp.ne.talsalin.mail.provider.MessageContract;
import jp.ne.talsalin.mail.settings.MailSettings;
import jp.ne.talsalin.mail.shiftjis.ShiftJisCharsetProvider;
import mail.common.lib.core.MailAddress;
import jakarta.mail.internet.MimeUtility;
import mailstore.core.mime.store.MessageException;
import org.apache.james.mime4j.codec.EncoderUtil;
import mail.common.lib.core.transport.MimeOutput;

/**
 * The message writer is responsible for generating MIME messages with WCM Mail specific headers.
 * 
 */
public class MessageWriter extends MimeOutput {
   
    private static String stripPlmnSuffix(MailAddress mailbox) {
        // Email addresses pass unchanged. Otherwise a trailing "/TYPE=PLMN" is dropped, e.g.
        // "12345/TYPE=PLMN" becomes "12345".
        String phoneNumber = mailbox.getAddress();
        //phoneNumberがemailの場合は整合性チェックの必要は無い
        if (!PhoneUtils.isValidEmailAddress(phoneNumber)){
            if (phoneNumber.endsWith("/TYPE=PLMN")) {
                phoneNumber = phoneNumber.substring(0, phoneNumber.length()- "/TYPE=PLMN".length());
            }
        }
        return phoneNumber;
    }

    protected static String writeHeaders(Context ctx, Writer writer, MailMessage message,
            boolean forSending, boolean hasHtmlandPlainBody, ArrayList attachments)
            throws IOException {
        writeHeader(writer, "Date", DATE_FORMAT.format(new Date(message.date)));
        MailAddress sender = null;
        // A missing sender falls back to the account's configured address. A sender equal to the
        // localized preset sender string is written as the literal "preset_message_sender".
        if (message.from == null) {
            sender = new MailAddress(((WcmMailApp) ctx.getApplicationContext()).getAccountConfig().getMailAddress());
        } else {
            String defaultSender = ctx.getString(R.string.preset_message_sender);
            String senderAddr = defaultSender.equals(message.from.address) ? "preset_message_sender"
                    : message.from.address;
            sender = new MailAddress(senderAddr);
        }
        writeAddressHeader(writer, "From", new MailAddress[] {
            sender
        });
        writeAddressList(writer, "To", joinAddresses(message.to));
        writeAddressList(writer, "Cc", joinAddresses(message.cc));
        writeAddressList(writer, "Bcc", joinAddresses(message.bcc));
        writeAddressList(writer, "Reply-To", joinAddresses(message.replyTo));
        writeEncodedHeader(ctx, writer, "Subject", message.subject);
        writeHeader(writer, "X-Priority", message.priority);
        writeHeader(writer, "X-MMS-Priority", MessageContract.priorityName(message.priority));
        writeHeader(writer, "X-Mms-Delivery-Report", message.deliveryReport);
        writeHeader(writer, "MIME-Version", "1.0");

        if (forSending) {
            // This runs after the header fields above are already written, so any change it makes
            // to message can affect only the multipart choice and the body.
            prepareForSending(ctx, message);
        }

        String boundary = null;
        // HTML is present when either htmlContent or htmlReply is non-empty. A plain-text message
        // also counts when the caller expects HTML and plain text and an attachment is text/html.
        boolean hasAlternativeBody = !(TextUtils.isEmpty(message.htmlContent) && TextUtils
                .isEmpty(message.htmlReply));
        if (!hasAlternativeBody && hasHtmlandPlainBody && attachments != null) {
            // handle the "plain text with attached html" case
            Iterator iter = attachments.iterator();
            while (iter.hasNext()) {
                Attachment part = (Attachment)iter.next();
                if ("text/html".equalsIgnoreCase(part.mimeType)) {
                    hasAlternativeBody = true;
                    break;
                }
            }
        }
        boolean hasRelatedContent = message.hasAttachments;

        if (hasAlternativeBody) {
            // Add the HTML mail header
            writeHeader(writer, "X-VF-htmlmail", "1.0");
        }

        // If we have an html body or attached content, open a multipart container to house them
        if (hasAlternativeBody || hasRelatedContent) {
            // Both kinds give "related", HTML only gives "alternative", and attachments only give
            // "mixed". For example, an HTML body plus one attachment gives multipart/related.
            boundary = getNextBoundary();
            writeHeader(writer, "Content-Type", "multipart/"
                    + ((hasAlternativeBody && hasRelatedContent) ? "related" :
                            hasAlternativeBody ? "alternative" : "mixed") + "; boundary=\""
                    + boundary + "\"");
            // The blank line ends the header block, and the first boundary opens the first body
            // part right away.
            writer.write("\r\n");
            writeBoundary(writer, boundary, false);
        }

        return boundary;
    }

    private static String joinAddresses(MailAddress[] addresses) {
        // Returns null for a null or empty array; otherwise the stripped addresses are joined with
        // ", ", e.g. two addresses give "a, b".
        String result = null;
        if (addresses == null || addresses.length == 0) {
            // No addresses
        } else if (addresses.length == 1) {
            result = stripPlmnSuffix(addresses[0]);
        } else {
            StringBuffer joined = new StringBuffer(stripPlmnSuffix(addresses[0]));
            for (int i = 1; i < addresses.length; ++i) {
                joined.append(", ");
                joined.append(stripPlmnSuffix(addresses[i]));
            }
            result = joined.toString();
        }
        return result;
    }

    protected static void writeBodyPart(Context ctx , Writer writer,
            OutputStream out, String mimeType, String body)
            throws IOException {
        String charset_name;
        byte[] encodedData = null;
        MailSettings settings = null;
        Charset charset = null;

        // encode body
        if (body != null && EncoderUtil.hasToBeEncoded(body, 0)) {
            settings = new MailSettings(ctx);
            charset_name = settings.getComposeCharset();  // MIME charset name
            charset = new ShiftJisCharsetProvider().charsetForName(charset_name);
        } else {
            charset_name = "us-ascii";
        }

        writeHeader(writer, "Content-Type", mimeType + "; charset=\""
                + charset_name + "\"");
        
        writeHeader(writer, "Content-Transfer-Encoding", "base64");
        writer.write("\r\n");
        // Headers still buffered in the Writer would otherwise land after the body bytes written
        // straight to out.
        writer.flush();

        if (!TextUtils.isEmpty(body)) {
            // Without a Charset object the bytes come from String.getBytes by name. Otherwise only
            // limit() bytes are copied out of the encoded buffer.
            if ( charset == null )
                encodedData = body.getBytes(charset_name);
            else {
                ByteBuffer result = charset.encode(body);
                encodedData = new byte[result.limit()];
                result.get(encodedData);
            }
        }

        // Append data and use base64 encoding
        Base64OutputStream b64Out = new Base64OutputStream(out
                , Base64.CRLF | Base64.NO_CLOSE
                );
            
        if (encodedData != null) {
            b64Out.write(encodedData);
        }
        // NO_CLOSE lets close emit the last base64 group and padding without closing out, which
        // later parts still need.
        b64Out.close();
        
        out.write('\r'); out.write('\n');
        out.flush();
    }

    protected static void writeAlternativeBody(Context ctx , Writer writer, OutputStream out,
            MailMessage message, boolean includeQuotedText, String boundary)
            throws IOException {
        // The HTML side falls back to textReply when there is no htmlReply.
        String bodyHtml = TextUtils.isEmpty(message.htmlReply) ? message.textReply : message.htmlReply;
        String phtml = buildBodyText(message.flags, message.htmlContent, message.introText, bodyHtml,
                includeQuotedText);
        String ptext = buildBodyText(message.flags, message.textContent, message.introText, message.textReply,
                includeQuotedText);

        // Without HTML, or with no open multipart (null boundary), only a text/plain part is
        // written.
        if (TextUtils.isEmpty(phtml) || boundary == null) {
            // text only body
            writeBodyPart(ctx, writer, out, "text/plain", ptext);
        } else {
            // html and plain text body
            if (message.hasAttachments) {
                // With attachments the outer container is related, so a nested
                // multipart/alternative with its own boundary holds the two parts and is closed
                // here. Without attachments the outer boundary is reused, and writeMessage closes
                // it.
                boundary = getNextBoundary();
                writeHeader(writer, "Content-Type", "multipart/alternative; boundary=\""
                        + boundary + "\"");
                writer.write("\r\n");
                writeBoundary(writer, boundary, false);
            }

            writeBodyPart(ctx, writer, out, "text/plain", ptext);
            writeBoundary(writer, boundary, false);
            writeBodyPart(ctx, writer, out, "text/html", phtml);
            if (message.hasAttachments) {
                writeBoundary(writer, boundary, true);
            }
        }
    }

    protected static void writeAttachments(Context ctx, Writer writer, MailMessage message,
            OutputStream out, List attachments, String boundary, boolean hasAlternativeBody)
            throws MessageException,
            IOException {
        boolean hasAttachments = attachments != null && attachments.size() > 0;
        // Attachments are written only when the list is non-empty and either HTML is expected or
        // the message says it has attachments. Each attachment is written by writeOneAttachment
        // with the outer boundary.
        if (hasAttachments && (hasAlternativeBody || message.hasAttachments)) {
            Iterator iter = attachments.iterator();
            while (iter.hasNext()) {
                Attachment attachment = (Attachment)iter.next();
                writeOneAttachment(ctx, writer, out, attachment, boundary);
            }
        }
    }

    public static void writeMessage(Context ctx, MailMessage message,
            OutputStream out, boolean includeQuotedText) throws MessageException,
            IOException {
        if (message == null) {
            throw new IllegalArgumentException("message shouldn't be null");
        }

        // The Writer and the raw base64 writes share this one buffer, so their bytes keep their
        // order once the Writer is flushed.
        out = new BufferedOutputStream(out, 1024);
        Writer writer = new OutputStreamWriter(out);

        boolean hasAlternativeBody = false;
        // Only messageType 1 outside folders -2 and -3 with loadState 0 or 2 enables the search of
        // attachments for a text/html part.
        if (message.messageType == 1
                && message.folderId != -2L
                && message.folderId != -3L
                && (message.loadState == 0 || message.loadState == 2)) {
            hasAlternativeBody = true;
        }
        ArrayList attachments = loadAttachments(ctx, message,
                true);
        String multipartBoundary = writeHeaders(ctx, writer, message, true, hasAlternativeBody,
                attachments);
        writeAlternativeBody(ctx, writer, out, message, includeQuotedText,
                multipartBoundary);
        // A null boundary means the single body part is already complete; otherwise the
        // attachments and the closing boundary follow.
        if (multipartBoundary != null) {
            writeAttachments(ctx, writer, message, out, attachments, multipartBoundary, hasAlternativeBody);
            writeBoundary(writer, multipartBoundary, true);
        }
        // The Writer's flush also flushes the buffered stream; the stream itself is left open for
        // the caller.
        writer.flush();
    }

    protected static void writeAddressHeader(Writer writer, String fieldName,
            MailAddress[] addresses) throws IOException {

        if (addresses != null && addresses.length > 0) {
            String addressList = joinAddresses(addresses);
            writer.append(fieldName);
            writer.append(":");
            // The field name length plus 2 is given to MimeUtility.fold as characters already used
            // on the first line, e.g. "To" gives 4.
            int len = fieldName.length() + 2;
            String result= MimeUtility.fold(len, addressList);
            writer.append(result);
            writer.append("\r\n");
        }
    }
}
