// Stand-in for the bundled AOSP Email LegacyConversions (all renamed copies): mail store parts into the app's model.
package mailstore.core.mime;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import jakarta.mail.internet.ContentDisposition;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MailDateFormat;
import jakarta.mail.internet.ParseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import jp.ne.talsalin.mail.data.ContentQueryHelper;
import jp.ne.talsalin.mail.model.Attachment;
import jp.ne.talsalin.mail.model.ContactInfo;
import jp.ne.talsalin.mail.model.MailMessage;
import jp.ne.talsalin.mail.provider.AttachmentContract;
import jp.ne.talsalin.mail.provider.EmailProvider;
import jp.ne.talsalin.mail.shiftjis.ShiftJisCharsetProvider;
import mailstore.core.mime.store.Body;
import mailstore.core.mime.store.MessageException;
import mailstore.core.mime.store.Part;
import mailstore.core.mime.store.RemoteMessage;

import org.apache.commons.io.IOUtils;
import org.apache.james.mime4j.codec.DecodeMonitor;
import org.apache.james.mime4j.codec.DecoderUtil;
import org.apache.james.mime4j.util.CharsetUtil;

public class MimePartLoader {
    // Shift_JIS text goes through the app's charset, which maps the carriers' pictograms
    private static final Charset SHIFT_JIS = new ShiftJisCharsetProvider().charsetForName("Shift_JIS");
    private static final Map<Charset, Charset> OVERRIDES = Collections.singletonMap(Charset.forName("Shift_JIS"), SHIFT_JIS);

    /** Copies the header fields (and a server message's UID) into the message; stores nothing. */
    public static void loadHeaders(Context context, Part message, MailMessage mailMessage) {
        if (message instanceof RemoteMessage) {
            mailMessage.syncServerId = ((RemoteMessage) message).getUid();
        }
        mailMessage.subject = decode(header(message, "Subject"));
        ArrayList from = addresses(header(message, "From"), 0);
        mailMessage.from = from.isEmpty() ? null : (ContactInfo) from.get(0);
        mailMessage.toAddresses = addresses(header(message, "To"), 1);
        mailMessage.ccAddresses = addresses(header(message, "Cc"), 2);
        mailMessage.bccAddresses = addresses(header(message, "Bcc"), 3);
        String date = header(message, "Date");
        if (date != null) {
            try {
                mailMessage.date = new MailDateFormat().parse(date).getTime();
            } catch (java.text.ParseException e) {
                // left undated
            }
        }
        mailMessage.messageIdHeader = header(message, "Message-ID");
        mailMessage.transactionId = header(message, "X-Mms-Transaction-ID");
        String priority = header(message, "X-Priority");
        if (priority != null && priority.length() > 0 && Character.isDigit(priority.charAt(0))) {
            mailMessage.priority = priority.charAt(0) - '0';
        }
    }

    public static void loadBodyText(MailMessage message, ArrayList parts) {
        loadBodyText(message, parts, false);
    }

    /**
     * Sets textContent and htmlContent from the fetched text parts; a part not fetched yet becomes a
     * body-text placeholder in message.attachments. What the bundled copy did with the flag is not known.
     */
    public static void loadBodyText(MailMessage message, ArrayList parts, boolean flag) {
        StringBuilder text = null;
        StringBuilder html = null;
        for (Object item : parts) {
            Part part = (Part) item;
            if (part.getBody() == null) {
                message.attachments.add(fill(new Attachment(), part));
            } else if ("text/html".equalsIgnoreCase(part.getMimeType())) {
                html = append(html, readText(part));
            } else {
                text = append(text, readText(part));
            }
        }
        if (text != null) {
            message.textContent = text.toString();
        }
        if (html != null) {
            message.htmlContent = html.toString();
        }
    }

    /** Adds the parts to message.attachments, their data saved; a stored message gets the new rows too. */
    public static void loadAttachments(Context context, MailMessage message, ArrayList parts) {
        for (Object part : parts) {
            Attachment attachment = new Attachment();
            try {
                saveAttachment(context, attachment, (Part) part);
            } catch (IOException e) {
                throw new MessageException(e.getMessage(), e);
            }
            message.attachments.add(attachment);
            message.hasAttachments = true;
        }
        if (message.id > 0) {
            for (Object item : message.attachments) {
                Attachment attachment = (Attachment) item;
                if (attachment.id == 0) {
                    attachment.messageId = message.id;
                    Uri uri = ContentQueryHelper.insert(context, context.getContentResolver(),
                            AttachmentContract.CONTENT_URI, attachment.toContentValues());
                    if (uri != null) {
                        attachment.id = ContentUris.parseId(uri);
                    }
                }
            }
        }
    }

    /** Describes the part in the attachment and saves its data when it has been fetched. */
    public static void saveAttachment(Context context, Attachment attachment, Part part) throws IOException {
        fill(attachment, part);
        Body body = part.getBody();
        if (body != null) {
            InputStream in = body.getInputStream();
            try {
                load(context, in, attachment);
            } finally {
                in.close();
            }
        }
    }

    /** Copies the data into a new file of the attachment directory; sets filePath, size and uri. */
    public static void load(Context context, InputStream in, Attachment attachment) throws MessageException, IOException {
        File dir = EmailProvider.getAttachmentDir(context);
        dir.mkdirs();
        File file = File.createTempFile("att", null, dir);
        OutputStream out = new FileOutputStream(file);
        try {
            IOUtils.copy(in, out);
        } finally {
            out.close();
        }
        attachment.setFile(file);
        attachment.uri = Uri.fromFile(file);
    }

    private static Attachment fill(Attachment attachment, Part part) {
        attachment.mimeType = part.getMimeType();
        attachment.contentId = part.getContentId();
        attachment.size = Math.max(part.getSize(), 0);
        attachment.location = header(part, "X-Android-Attachment-StoreData");
        String name = null;
        try {
            String disposition = part.getDisposition();
            if (disposition != null) {
                name = new ContentDisposition(disposition).getParameter("filename");
            }
            if (name == null) {
                name = new ContentType(header(part, "Content-Type")).getParameter("name");
            }
        } catch (ParseException e) {
            // no usable file name
        }
        // a nameless text part is body text; any other part needs a name to be kept (see Attachment.isBodyText)
        if (name == null && !attachment.mimeType.startsWith("text/")) {
            name = "default_file_name";
        }
        attachment.name = decode(name);
        return attachment;
    }

    private static String readText(Part part) {
        String charsetName = null;
        try {
            charsetName = new ContentType(header(part, "Content-Type")).getParameter("charset");
        } catch (ParseException e) {
            // read as US-ASCII
        }
        Charset charset = charsetName == null ? null : new ShiftJisCharsetProvider().charsetForName(charsetName);
        if (charset == null && charsetName != null) {
            charset = CharsetUtil.lookup(charsetName);
        }
        try {
            InputStream in = part.getBody().getInputStream();
            try {
                byte[] data = IOUtils.toByteArray(in);
                return (charset == null ? StandardCharsets.US_ASCII : charset).decode(ByteBuffer.wrap(data)).toString();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new MessageException(e.getMessage(), e);
        }
    }

    private static StringBuilder append(StringBuilder sb, String text) {
        if (sb == null) {
            return new StringBuilder(text);
        }
        if (sb.length() > 0) {
            sb.append('\n');
        }
        return sb.append(text);
    }

    private static ArrayList addresses(String value, int type) {
        ArrayList result = new ArrayList();
        if (value != null) {
            for (Rfc822Token token : Rfc822Tokenizer.tokenize(value)) {
                if (token.getAddress() != null && token.getAddress().length() > 0) {
                    ContactInfo contact = new ContactInfo();
                    contact.type = type;
                    contact.setAddress(token.getAddress());
                    contact.displayName = decode(token.getName());
                    result.add(contact);
                }
            }
        }
        return result;
    }

    private static String header(Part part, String name) {
        String[] values = part.getHeader(name);
        return values == null || values.length == 0 ? null : values[0].trim();
    }

    private static String decode(String value) {
        return value == null ? null : DecoderUtil.decodeEncodedWords(value, DecodeMonitor.SILENT, null, OVERRIDES);
    }
}
