// Stand-in for the bundled AOSP Email MimeBodyPart: a Part over a Jakarta Mail part (IMAP parts carry their section id).
package mailstore.core.mime.store;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.FolderClosedException;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.StoreClosedException;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import mail.library.core.api.ConnectionException;
import mail.library.core.api.ServerException;

import org.apache.commons.io.IOUtils;
import org.eclipse.angus.mail.iap.BadCommandException;
import org.eclipse.angus.mail.iap.CommandFailedException;

public class MimePart implements Part {
    static final String STORE_DATA = "X-Android-Attachment-StoreData";

    protected final jakarta.mail.internet.MimePart part;
    // IMAP section id ("TEXT" for a whole single-part message, "1", "1.2", ...); null for a local message
    private final String storeData;
    private ArrayList<Part> parts;
    // body fetched from the server; a local part reads its body straight from the parsed message
    private byte[] content;

    protected MimePart(jakarta.mail.internet.MimePart part, String storeData) {
        this.part = part;
        this.storeData = storeData;
    }

    static MessageException wrap(Exception e) {
        Throwable cause = e.getCause();
        if (e instanceof IOException || e instanceof FolderClosedException || e instanceof StoreClosedException
                || cause instanceof IOException || cause instanceof org.eclipse.angus.mail.iap.ConnectionException) {
            return new ConnectionException(e.getMessage(), e);
        }
        if (e instanceof AuthenticationFailedException || cause instanceof CommandFailedException
                || cause instanceof BadCommandException) {
            return new ServerException(e.getMessage(), e);
        }
        return new MessageException(e.getMessage(), e);
    }

    public String[] getHeader(String name) {
        try {
            if (STORE_DATA.equalsIgnoreCase(name)) {
                return storeData == null || getParts() != null ? null : new String[] { storeData };
            }
            // from the BODYSTRUCTURE for an IMAP part, so no header fetch
            String[] values = "Content-Type".equalsIgnoreCase(name)
                    ? new String[] { part.getContentType() } : part.getHeader(name);
            if (values != null) {
                for (int i = 0; i < values.length; i++) {
                    values[i] = MimeUtility.unfold(values[i]);
                }
            }
            return values;
        } catch (MessagingException e) {
            throw wrap(e);
        }
    }

    public String getMimeType() {
        String type = getHeader("Content-Type")[0];
        int semicolon = type.indexOf(';');
        return (semicolon < 0 ? type : type.substring(0, semicolon)).trim().toLowerCase(Locale.US);
    }

    public int getSize() {
        try {
            return part.getSize();
        } catch (MessagingException e) {
            throw wrap(e);
        }
    }

    public String getContentId() {
        try {
            String id = part.getContentID();
            return id == null ? null : id.trim().replaceFirst("^<?([^>]+)>?$", "$1");
        } catch (MessagingException e) {
            throw wrap(e);
        }
    }

    public String getDisposition() {
        String[] values = getHeader("Content-Disposition");
        return values == null ? null : values[0];
    }

    public Body getBody() {
        if (storeData != null && content == null) {
            return null;
        }
        return new Body() {
            public InputStream getInputStream() {
                if (content != null) {
                    return new ByteArrayInputStream(content);
                }
                try { // decoded whole, as the library's temp-file body is, so that reads fill their buffer
                    return new ByteArrayInputStream(org.apache.commons.io.IOUtils.toByteArray(part.getInputStream()));
                } catch (MessagingException | IOException e) {
                    throw wrap(e);
                }
            }
        };
    }

    /** The parts of a multipart, or null for a leaf. An attached message is a leaf. */
    public ArrayList<Part> getParts() {
        try {
            if (parts == null && part.isMimeType("multipart/*")) {
                Multipart multipart = new MimeMultipart(part.getDataHandler().getDataSource());
                ArrayList<Part> children = new ArrayList<Part>();
                for (int i = 0; i < multipart.getCount(); i++) {
                    String id = storeData == null ? null
                            : ("TEXT".equals(storeData) ? "" : storeData + ".") + (i + 1);
                    children.add(new MimePart((jakarta.mail.internet.MimePart) multipart.getBodyPart(i), id));
                }
                parts = children;
            }
            return parts;
        } catch (MessagingException e) {
            throw wrap(e);
        }
    }

    // Downloads the decoded body of this part, or of every leaf under it.
    void fetchBody() throws MessagingException, IOException {
        if (getParts() != null) {
            for (Part child : parts) {
                ((MimePart) child).fetchBody();
            }
        } else if (content == null) {
            InputStream in = part.getInputStream();
            try {
                content = IOUtils.toByteArray(in);
            } finally {
                in.close();
            }
        }
    }
}
